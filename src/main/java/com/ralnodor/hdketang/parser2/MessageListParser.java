/*
 * Parses a message sync response into a single Group of Message. It returns the point-to-point
 * list when that list has entries and the group list otherwise. Each message is read by
 * MessageParser. Each section's sync time is stored on its Group with setF_sync or setG_sync.
 */
package com.ralnodor.hdketang.parser2;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.Message;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息列表解析器
 */
public class MessageListParser extends BaseJsonParser {

	private Group<Message> p2pMessages = null;

	private Group<Message> groupMessages = null;

	@Override
	public ApplicationEntity parse(JSONObject responseBody) {
		return parseMessageList(responseBody);
	}

	public Group<Message> parseMessageList(JSONObject responseJson) {
		// Only groupMessages is cleared here. p2pMessages is always replaced at the start of the
		// first block before it is used.
		groupMessages = null;
		
		try {
			{
				p2pMessages = new Group<Message>();
				if (responseJson.has("p2p_message_sync_at")) {
					p2pMessages.setF_sync(responseJson
							.getString("p2p_message_sync_at"));
				}
				if (responseJson.has("p2p_messages")) {
					JSONArray p2pMessagesArray = responseJson
							.getJSONArray("p2p_messages");
					MessageParser parser = new MessageParser();
					for (int index = 0; index < p2pMessagesArray.length(); index++) {
						p2pMessages.add(parser.parseMessage(p2pMessagesArray
								.getJSONObject(index)));
					}
					// Returning here skips the group section entirely. With 2 point-to-point
					// messages and 3 group messages, the result is a Group of 2 carrying only the
					// point-to-point sync time.
					if (p2pMessages.size() > 0) {
						return p2pMessages;
					}
				}
			}

			{
				groupMessages = new Group<Message>();
				if (responseJson.has("group_message_sync_at")) {
					groupMessages.setG_sync(responseJson
							.getString("group_message_sync_at"));
				}

				if (responseJson.has("group_messages")) {
					JSONArray groupMessagesArray = responseJson
							.getJSONArray("group_messages");
					MessageParser parser = new MessageParser();
					for (int index = 0; index < groupMessagesArray.length(); index++) {
						groupMessages.add(parser.parseMessage(groupMessagesArray
								.getJSONObject(index)));
					}
				
					// An empty or absent group_messages does not return here. The code falls
					// through and returns the same empty groupMessages Group, which carries its
					// sync time, rather than null.
					if (groupMessages.size() > 0) {
						return groupMessages;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// If an exception occurs in the p2p block, this returns null.
		return groupMessages;
	}
}
