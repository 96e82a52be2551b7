/*
 * Fetches a resource by its code and opens it. openResource sends the request; its listener fills
 * a Message detail from the first returned resource, caches the whole response in the application
 * and hands the message to openMessage, which picks an action by format. The context is cast to
 * BaseWebActivity and to BaseActivity for tips, progress and the error listener, so it has to be
 * both.
 */
package com.ralnodor.hdketang.contact;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.activity.base.BaseWebActivity;
import com.ralnodor.hdketang.api.resource.ResourceOpenerApi;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.RcodeReqEntity;
import com.ralnodor.hdketang.entity.ResDescription;
import com.ralnodor.hdketang.entity.VcomResourse;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;

public class ResourceOpener {
	/**
	 * Set by each openResource call and read later by openMessage and cacheResource when the
	 * response arrives.
	 */
	private Context context;

	private void openMessage(Message msg) {
		Message.Detail detail = msg.getDetail();
		if (detail != null) {
			try {
				// Format is matched in lower case; a missing format is matched as the empty
				// string, and the checks run media or document first, then app, archive and
				// message.
				String format = "";
				if (!TextUtils.isEmpty(detail.getFormat())) {
					format = detail.getFormat().toLowerCase();
				}
				if (ActivityHelper.isMediaFormat(format)
						|| ActivityHelper.isDocumentFormat(format)) {
					ActivityHelper
							.openContentUrl(context, detail.getContent_url());
				} else if (ActivityHelper.isAppFormat(format)) {
					ActivityHelper.showAppTip(context);
				} else if (ActivityHelper.isArchiveFormat(format)) {
					ActivityHelper.showArchiveTip(context);
				} else if (ActivityHelper.isMessageFormat(format)) {
					ActivityHelper.openMessage(context, msg);
				} else {
					((BaseActivity) context).showToast("暂不支持的格式");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logException(e);
			}
		}
	}

	private void cacheResource(ResDescription response) {
		((UxinApplication) context.getApplicationContext()).getCache().put("resourses", response);
	}

	public void openResource(Context context, RcodeReqEntity rcodeReq) {
		this.context = context;
		// A null request shows the load-failure tip and sends no request.
		if (rcodeReq == null) {
			((BaseWebActivity) context).showTipDialog(R.string.tip,
					context.getString(R.string.load_res_faiulre_tip), null);
		} else {
			final Message mesage = new Message();
			mesage.detail = new Message.Detail();
			com.android.volley.Response.Listener<ResDescription> listener = new com.android.volley.Response.Listener<ResDescription>() {
				@Override
				public void onResponse(ResDescription response) {
					((BaseWebActivity) context).dismissProgress();
					// Only the first resource in res_list is opened; its file_type is preferred,
					// and the extension of its path is used when file_type is empty.
					if (response != null && response.hasContent()) {
						VcomResourse res = response.res_list.get(0);
						String format = "";
						if (!TextUtils.isEmpty(res.file_type)) {
							format = res.file_type;
						} else {
							format = DateUtil2.getFileExtension(res.path);
						}
						mesage.detail.setFormat(format);
						mesage.detail.setContent_url(res.path);
						cacheResource(response);
						openMessage(mesage);
					} else {
						((BaseWebActivity) context).showTipDialog(R.string.tip,
								context.getString(R.string.load_res_faiulre_tip),
								null);
					}
				}
			};
			// rsType goes through Integer.valueOf, so a non-numeric value throws
			// NumberFormatException here before any request is sent.
			ResourceOpenerApi.requestResource(context, Integer.valueOf(rcodeReq.rsType), rcodeReq.rcode,
					UserDbUtil.getCurrentUser(context).getRegisterName(),
					listener, ((BaseActivity) context).getErrorListener());
		}
	}

}
