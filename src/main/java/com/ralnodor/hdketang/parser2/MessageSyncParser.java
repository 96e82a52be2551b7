/*
 * Parses a message sync response into a Group that holds up to two message lists, the
 * point-to-point list first and then the group list. Each list is added only when its array key is
 * present. Each list carries its section's sync time through setType, and every message is read by
 * MessageParser.
 */
package com.ralnodor.hdketang.parser2;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.Message;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息同步解析器
 */
public class MessageSyncParser extends BaseJsonParser {

	/**
	 * Replaced at the start of each parseMessageSync, so a call returns only its own response's
	 * lists and leaves those returned by earlier calls unchanged.
	 */
	private Group<Group<Message>> groupedMessages = new Group<Group<Message>>();

	@Override
	public ApplicationEntity parse(JSONObject responseBody) {
		return parseMessageSync(responseBody);
	}

	public Group<Group<Message>> parseMessageSync(JSONObject responseJson) {
		groupedMessages = new Group<Group<Message>>();
		try {
			{
				Group<Message> messages = new Group<Message>();
				if (responseJson.has("p2p_message_sync_at")) {
					messages.setType(responseJson
							.getString("p2p_message_sync_at"));
				}
				// The list is added whenever p2p_messages exists, even if it is empty, so the
				// outer Group can hold zero, one or two lists. With only group_messages present,
				// index 0 is the group list, so position alone does not tell which section a list
				// came from.
				if (responseJson.has("p2p_messages")) {
					JSONArray p2pMessagesArray = responseJson
							.getJSONArray("p2p_messages");
					MessageParser parser = new MessageParser();
					for (int index = 0; index < p2pMessagesArray.length(); index++) {
						messages.add(parser.parseMessage(p2pMessagesArray
								.getJSONObject(index)));
					}
					groupedMessages.add(messages);
				}
			}

			{
				Group<Message> messages = new Group<Message>();
				if (responseJson.has("group_message_sync_at")) {
					messages.setType(responseJson
							.getString("group_message_sync_at"));
				}

				if (responseJson.has("group_messages")) {
					JSONArray groupMessagesArray = responseJson
							.getJSONArray("group_messages");
					MessageParser parser = new MessageParser();
					for (int index = 0; index < groupMessagesArray.length(); index++) {
						messages.add(parser.parseMessage(groupMessagesArray
								.getJSONObject(index)));
					}
					groupedMessages.add(messages);
				}
			}

		} catch (Exception e) {
			// A list is added only after its loop completes, so a failing entry drops that
			// section's list. A failure in the point-to-point section also skips the group
			// section, and the Group is returned with the lists added so far.
			e.printStackTrace();
		}

		return groupedMessages;
	}
}
