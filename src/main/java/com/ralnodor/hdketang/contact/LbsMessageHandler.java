/*
 * Handles location-service socket messages. handleChannel reads channel and value from the JSON,
 * dispatchChannel parses value with Gson according to the channel and stores it through the inner
 * savers, and an acknowledgement goes back over the socket only when dispatch returns true.
 * VoiceSaver writes an incoming voice message row and SettingSaver writes a setting result row for
 * the current user; each then sends a broadcast after its write. Notice and setting text is also
 * shown as a system notification through saveMessage.
 */
package com.ralnodor.hdketang.contact;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.LBS_Message;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.service.socket.SocketConnectManager;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.NotificationHelper;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.lbs.core.db.LbsDataManager;
import com.valrivel.lbs.datafactory.bean.AreaNoticeBean;
import com.valrivel.lbs.datafactory.bean.SettingResultBean;
import com.valrivel.lbs.datafactory.bean.VoiceMsgBean;
import com.valrivel.lbs.datafactory.table.SettingResultTable;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LbsMessageHandler {
	private Group<ApplicationEntity> applications;
	private String lastSource;

	/**
	 * Builds a type-14 Message and shows it as a notification; any exception is swallowed, so a
	 * failed notification neither changes the dispatch result nor blocks the ack.
	 */
	private void saveMessage(Context context, String msg, String msgCopy) {
		try {
			Message message = new Message();
			message.message_type = 14;
			message.content = msgCopy;
			message.message_source = msg;
			NotificationHelper notificationHelper = new NotificationHelper();
			notificationHelper.showNotification(context, message);
		} catch (Exception e) {
		}
	}

	private void sendAck(Context context, JSONObject obj) {
		try {
			// The incoming JSON is reused with only its type replaced by lbs_ack, so channel and
			// value are echoed back; send errors are only printed.
			obj.put("type", "lbs_ack");
			SocketConnectManager.getInstance().getSocketClient()
					.send(obj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Boolean dispatchChannel(Context context, String channel, String value) {
		// True only when the chosen branch ran without throwing; a channel matching no branch also
		// returns true, since nothing throws.
		Boolean ret = false;
		try {
			if (channel.equals("notice")) {
				AreaNoticeBean areaNotice = new Gson().fromJson(value,
						AreaNoticeBean.class);
				if (areaNotice != null) {
					saveMessage(context, areaNotice.getMsg(), areaNotice.getMsg());
				}
			} else if (channel.equals("setting")) {
				SettingResultBean setting = new Gson().fromJson(value,
						SettingResultBean.class);
				SettingSaver saver = new SettingSaver(context, setting)
						.saveSetting();
				saveMessage(context, saver.getMessage(), saver.getMessageCopy());
			} else if (channel.equals("setting_msg")) {
				Gson gson = new Gson();
				Type type = new TypeToken<List<SettingResultBean>>() {
				}.getType();
				// The value here is a JSON array: entries whose msg contains .amr are stored as
				// voice messages, all others as setting results.
				List<SettingResultBean> settingArr = gson.fromJson(value, type);
				int count = 0;
				for (SettingResultBean setting : settingArr) {
					if (setting.getMsg().contains(".amr")) {
						VoiceMsgBean voiceMsgBean = new VoiceMsgBean();
						voiceMsgBean.setCardId(setting.getCardId());
						voiceMsgBean.setVoice_url(setting.getMsg());
						new VoiceSaver(context, voiceMsgBean).saveVoice();
					} else {
						SettingSaver saver = new SettingSaver(context, setting)
								.saveSetting();
						String message = saver.getMessage();
						String messageCopy = saver.getMessageCopy();
						// only the first setting result raises a notification
						if (count == 0) {
							saveMessage(context, message, messageCopy);
						}
						// count grows only for setting entries, so voice entries placed before the
						// first setting do not use up its notification.
						count++;
					}
				}
			} else if (channel.equals("voice")) {
				VoiceMsgBean voiceMsg = new Gson().fromJson(value,
						VoiceMsgBean.class);
				Log.e("LbsBusiness>>gson.fromJson(info, VoiceMsgBean.class)",
						"ret=" + (voiceMsg == null));
				// The log above shows whether parsing gave null; saveVoice reads voiceMsg fields
				// directly, so a null throws, is caught below, and dispatch returns false.
				new VoiceSaver(context, voiceMsg).saveVoice();
			}
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public void handleChannel(Context context, JSONObject json) {
		try {
			// Null inputs return without an ack; a missing channel or value key throws
			// JSONException, which is printed and also skips the ack.
			if (context == null || json == null) {
				return;
			}
			String channel = json.getString("channel");
			String value = json.getString("value");
			if (dispatchChannel(context, channel, value)) {
				sendAck(context, json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class VoiceSaver {
		private Context context;
		private VoiceMsgBean voice;

		public VoiceSaver(Context context, VoiceMsgBean voice) {
			this.context = context;
			this.voice = voice;
		}

		/**
		 * Stores the voice URL as an incoming (is_come 1) message of type 3 for the card, with the
		 * current local time as yyyy-MM-dd HH:mm:ss.
		 */
		public VoiceSaver saveVoice() {
			LBS_Message table = new LBS_Message();
			table.setCard_id(voice.getCardId());
			table.setAudio_path(voice.getVoice_url());
			Log.e("LbsBusiness>>SaveVoiceResult",
					"setAudio_path=" + voice.getVoice_url());
			table.setIs_come(1);
			table.setMessage_type(3);
			table.setCreated_at(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.CHINA).format(System.currentTimeMillis()));
			// The id comes from the current time: the negated millisecond count is cast to int,
			// keeping only its low 32 bits, and passed to DateUtil2.valueOf.
			int timeId = (int) -System.currentTimeMillis();
			String id = DateUtil2.valueOf((Object) timeId);
			table.setMessage_id(id);
			LbsDataManager.getInstance(context).insertOrUpdate(LBS_Message.class, table);
			Intent intent = new Intent();
			intent.setAction("com.meijiale.macyandlarry.activity.CHATTOCHILD");
			// Sent only after insertOrUpdate returns, so a receiver that reloads finds the new
			// row.
			UxinApplication.getContext().sendBroadcast(intent);
			return this;
		}
	}

	private class SettingSaver {
		private Context context;
		private SettingResultBean setting;
		private String message;
		private String messageCopy;

		public String getMessage() {
			return message;
		}

		public String getMessageCopy() {
			return messageCopy;
		}

		public SettingSaver(Context context, SettingResultBean setting) {
			this.context = context;
			this.setting = setting;
		}

		/**
		 * Saves the setting under the current user's id and keeps its msg as both message and
		 * messageCopy for the caller's notification, then broadcasts after the write.
		 */
		public SettingSaver saveSetting() {
			SettingResultTable table = new SettingResultTable();
			// A null current user throws here; in dispatchChannel that is caught and the dispatch
			// returns false, so no ack is sent.
			User user = UserDbUtil.getCurrentUser(UxinApplication.getContext());
			table.setUserId(user.getUserId());
			table.setCardId(setting.getCardId());
			table.setMsg(setting.getMsg());
			table.setTime(setting.getTime());
			LbsDataManager.getInstance(context).insertOrUpdate(SettingResultTable.class,
					table);
			this.message = setting.getMsg();
			this.messageCopy = setting.getMsg();
			Log.e("SaveResult invoke()", "msg=" + table.getMsg() + ",time="
					+ table.getTime());
			Intent intent = new Intent();
			intent.setAction("com.meijiale.macyandlarry.activity.MODIFYPIC");
			UxinApplication.getContext().sendBroadcast(intent);
			return this;
		}
	}
}
