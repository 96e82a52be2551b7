/*
 * Queues outgoing notices and message receipts on the current server area. `sendMessage` works out
 * the receivers either from the message's selection info or from its plain receiver fields, then
 * sends the text. The read and sign receipts share `submitStatus` and differ only in the `is_sign`
 * flag. Each request attaches the caller's `LocalProcessor`, so results are saved before the
 * listener runs.
 */
package com.ralnodor.hdketang.api.transfer;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.parser.CodeMessageParser;
import com.ralnodor.hdketang.parser.SimpleMessageParser;
import com.ralnodor.hdketang.util.PrefUtil;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.VCRequest;

/**
 * 通知/作业提醒的发送, 以及消息的已读、签收回执 (url_post_static)。
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class MessageSender extends BaseApi {

	/**
	 * 发送通知类消息: 接收人取自 message.select_info (用户与群组), 正文为 message.content。
	 * isNotice 为 true 时按"个性化短信"设置 (&lt;uid&gt;individuation_sms) 加 is_individuation。
	 * localProcessor 在回调前保存服务器返回的消息。
	 */
	public static void sendMessage(Context context, boolean isNotice, Message message, Listener<Message> listener,
			ErrorListener errorListener, LocalProcessor<Message> localProcessor) {
		VcomApi api = new VcomApi(getUrl(R.string.url_send_for_unxin));
		// An empty `select_info` means no selection object, and the message's own receiver fields
		// are used below.
		SelectInfo selectInfo = TextUtils.isEmpty(message.select_info) ? null : message.getSelect_info();
		api.addParams("sender_id", getUserId());
		api.addParams("school_id", getSchoolId());
		// With a selection the ids come from `buildUserIds` and `buildGroupIds`; without one the
		// users fall back to `receiver_id` and the groups to an empty string.
		api.addParams("receiver_user_ids", selectInfo == null ? message.receiver_id : selectInfo.buildUserIds());
		api.addParams("receiver_group_ids", selectInfo == null ? "" : selectInfo.buildGroupIds());
		api.addParams("receiver_type",
				selectInfo == null ? message.receiver_type : Integer.valueOf(selectInfo.getReceiveType()));
		api.addParams("message_type", message.message_type);
		api.addParams("text", message.content);
		// The preference key is the user id followed by "individuation_sms", for example
		// "42individuation_sms". The flag is added only when that is true, never sent as 0, and
		// skipped when there is no user id.
		if (isNotice && getUserId() != null
				&& PrefUtil.getBoolean(context, getUserId() + "individuation_sms", false)) {
			api.addParams("is_individuation", 1);
		}
		VCRequest<Message> request = BaseApi.<Message>newRequest(context, api, listener, errorListener, new SimpleMessageParser());
		request.setLocalProccessor(localProcessor);
		RequestManager.doRequest(request, context);
	}

	/** 回执: 已读 */
	public static void submitReadStatus(Context context, Message message, Listener<CodeMessage> listener,
			ErrorListener errorListener, LocalProcessor localProcessor) {
		submitStatus(context, message, false, listener, errorListener, localProcessor);
	}

	/** 回执: 签收 (同时已读) */
	public static void submitSignStatus(Context context, Message message, Listener<CodeMessage> listener,
			ErrorListener errorListener, LocalProcessor localProcessor) {
		submitStatus(context, message, true, listener, errorListener, localProcessor);
	}

	private static void submitStatus(Context context, Message message, boolean sign, Listener<CodeMessage> listener,
			ErrorListener errorListener, LocalProcessor localProcessor) {
		VcomApi api = new VcomApi(getUrl(R.string.url_post_static));
		// The key spelling "reciver_id" is what this request sends; the value is the current
		// user's id.
		api.addParams("reciver_id", getUserId());
		api.addParams("message_id", message.message_id);
		// An empty source defaults to "1".
		api.addParams("message_source", TextUtils.isEmpty(message.message_source) ? "1" : message.message_source);
		// Every receipt marks the message as read and received, so a sign receipt also counts as a
		// read one.
		api.addParams("is_read", 1);
		api.addParams("is_receive", "1");
		// Only the sign receipt adds `is_sign`; a read receipt leaves it out.
		if (sign) {
			api.addParams("is_sign", 1);
		}
		VCRequest<CodeMessage> request = BaseApi.<CodeMessage>newRequest(context, api, listener, errorListener, new CodeMessageParser());
		request.setLocalProccessor(localProcessor);
		RequestManager.doRequest(request, context);
	}
}
