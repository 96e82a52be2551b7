/*
 * Binds each Friend to a contact row: a recycled view is reused or item_message_static is
 * inflated, then the name, mobile number and header image are filled in. The signed-in user's id
 * is read once in the constructor and compared with each row's user id, so the user's own row has
 * its message and phone icons hidden. Header images load through the shared ImageLoader instance
 * with a placeholder drawable.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.ViewFinder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

public class FriendAdapter extends BaseListAdapter<Friend> {

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions headerOptions;
	private String currentUserId;

	public FriendAdapter(Context context, List<Friend> splitedFriendList) {
		super(context, splitedFriendList);
		headerOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.f_default_header);
		// The current user is dereferenced at once, so one must be stored before the adapter is
		// built. A later change of signed-in user is not seen by this adapter.
		currentUserId = UserDbUtil.getCurrentUser(mContext).getUserId();
	}

	@Override
	protected View bindView(final int position, View convertView, ViewGroup parent) {
		Friend item = getItem(position);
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_message_static, null);
		}
		TextView tvName = (TextView) ViewFinder.findCachedView(convertView, R.id.textViewName);
		TextView tvMobile = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_mobile);
		ImageView ivHeader = (ImageView) ViewFinder.findCachedView(convertView, R.id.imageViewIdle);
		ImageView ivSendMsg = (ImageView) ViewFinder.findCachedView(convertView, R.id.iv_send_msg);
		ImageView ivPhone = (ImageView) ViewFinder.findCachedView(convertView, R.id.iv_phone);
		// Both branches set visibility because a recycled row may still carry the hidden state
		// left by the user's own row.
		if (currentUserId.equals(item.getUserId())) {
			ivSendMsg.setVisibility(View.GONE);
			ivPhone.setVisibility(View.GONE);
		} else {
			ivSendMsg.setVisibility(View.VISIBLE);
			ivPhone.setVisibility(View.VISIBLE);
		}
		String realname = item.getRealName();
		// An empty real name falls back to the register name. For example, a real name of "" with
		// a register name of "abc" shows "abc".
		if (realname.equals("")) {
			realname = item.getRegisterName();
		} 
		tvMobile.setText(item.getMobile());
		tvName.setText(realname);
		// The header URL is the backup address with the friend's stored image path appended; with
		// no stored path the null URI leaves the placeholder.
		imageLoader.displayImage(AppConfig.getInstance().getImageAddress(item.getHeader_image_url()), ivHeader, headerOptions);
		return convertView;
	}
}
