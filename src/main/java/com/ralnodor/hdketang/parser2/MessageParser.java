/*
 * Copies the fields of one message JSON object onto a new Message. Numeric fields are converted
 * from strings with DateUtil2.toInt. The image URLs come from a picture object that is encoded as
 * a string.
 */
package com.ralnodor.hdketang.parser2;

import android.text.TextUtils;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.DateUtil2;

import org.json.JSONObject;

/**
 * 消息内容解析器
 */
public class MessageParser extends BaseJsonParser {

	/**
	 * Replaced by a new Message on every call, so a message returned earlier is not changed by
	 * later calls.
	 */
	private Message message = null;

	@Override
	public ApplicationEntity parse(JSONObject responseBody) {
		return parseMessage(responseBody);
	}

	public Message parseMessage(JSONObject responseJson) {
		try {
			message = new Message();

			if (responseJson.has("sender_id")) {
				message.sender_id = responseJson.getString("sender_id");
			}
			
			if (responseJson.has("sender_type")) {
				// The sender_type value is stored through setSend_state.
				message.setSend_state(DateUtil2.toInt(responseJson.getString("sender_type")));
			}
			if (responseJson.has("receiver_id")) {
				message.receiver_id = responseJson.getString("receiver_id");
			}
			
			if (responseJson.has("receiver_type")) {
				message.receiver_type = DateUtil2.toInt(responseJson.getString("receiver_type"));
			}
			
			// A group_id marks a group message. This runs after receiver_type was read, so
			// receiver_type becomes 1 whatever value the JSON gave it.
			if (responseJson.has("group_id")) {
				message.group_id = responseJson.getString("group_id");
				message.receiver_type = 1;
			}
			
			if (responseJson.has("message_id")) {
				message.message_id = responseJson
						.getString("message_id");
			}
			
				if (responseJson.has("message_type")) {
					message.message_type = DateUtil2.toInt(responseJson.getString("message_type"));
				}
				
				if (responseJson.has("text")) {
					message.content = responseJson
					.getString("text");
				}
			
				if (responseJson.has("picture")) {
					// picture is a JSON object encoded as a string and is parsed a second time. A
					// non-empty value that is not valid JSON leaves only the image URLs unset.
					String picture = responseJson.getString("picture");
					if(!TextUtils.isEmpty(picture)){
						try {
						JSONObject pictureObj = new JSONObject(picture);
						if(pictureObj!=null&&pictureObj.has("thumb_image_url"))
							message.thumb_image_url = pictureObj.getString("thumb_image_url");
						
						if(pictureObj!=null&&pictureObj.has("source_image_url"))
							message.source_image_url = pictureObj.getString("source_image_url");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				// The audio value is stored unchanged as audio_path.
				if (responseJson.has("audio")) {
					message.audio_path = responseJson.getString("audio");
				}
				if (responseJson.has("created_at")) {
					message.created_at = responseJson.getString("created_at");
				}

		} catch (Exception e) {
			// Any other exception is logged, and the Message is returned with only the fields read
			// before the failing key.
			e.printStackTrace();
		}

		return message;
	}


}
