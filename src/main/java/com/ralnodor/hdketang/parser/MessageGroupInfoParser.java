/*
 * Parses a message sync response into a MessageGroupInfo. Four sync timestamps are read as
 * strings, and the p2p, group and public message arrays are each turned into a list of Message by
 * MessageJsonMapper, one JSON object per element. A failure anywhere, including inside the mapper,
 * is rethrown as DataParseError, so a single bad element discards the whole response.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageGroupInfo;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageGroupInfoParser implements Parser {

    public MessageGroupInfo parseGroupInfo(String json) throws DataParseError {
        MessageGroupInfo result;
        try {
            JSONObject object = new JSONObject(json);
            result = new MessageGroupInfo();
            // optString yields an empty string for a missing key, so these timestamps are never
            // null after a successful parse.
            result.p2p_message_sync_at = object.optString("p2p_message_sync_at");
            result.group_message_sync_at = object.optString("group_message_sync_at");
            result.public_message_sync_at = object.optString("public_message_sync_at");
            result.send_record_sync_at = object.optString("send_record_sync_at");
            // A list is created only when its key is present. An absent key leaves that list unset
            // rather than empty, while a present but empty array gives an empty list.
            if (object.has("p2p_messages")) {
                result.p2p_messages = new ArrayList<>();
                JSONArray array = object.getJSONArray("p2p_messages");
                MessageJsonMapper mapper = new MessageJsonMapper();
                // Every element must be a JSON object; getJSONObject throws on anything else, and
                // that aborts the parse.
                for (int i = 0; i < array.length(); i++) {
                    Message message = mapper.mapMessage(array.getJSONObject(i));
                    result.p2p_messages.add(message);
                }
            }
            if (object.has("group_messages")) {
                result.group_messages = new ArrayList<>();
                JSONArray array = object.getJSONArray("group_messages");
                MessageJsonMapper mapper = new MessageJsonMapper();
                for (int i = 0; i < array.length(); i++) {
                    Message message = mapper.mapMessage(array.getJSONObject(i));
                    result.group_messages.add(message);
                }
            }
            if (object.has("public_messages")) {
                result.public_messages = new ArrayList<>();
                JSONArray array = object.getJSONArray("public_messages");
                MessageJsonMapper mapper = new MessageJsonMapper();
                for (int i = 0; i < array.length(); i++) {
                    Message message = mapper.mapMessage(array.getJSONObject(i));
                    result.public_messages.add(message);
                }
            }
            if (object.has("send_record_sync_at")) {
                result.send_record_messages = new ArrayList<>();
                JSONArray array = object.getJSONArray("group_messages");
                MessageJsonMapper mapper = new MessageJsonMapper();
                for (int i = 0; i < array.length(); i++) {
                    Message message = mapper.mapMessage(array.getJSONObject(i));
                    result.send_record_messages.add(message);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return result;
    }

    @Override
    public Object parse(String json) throws DataParseError {
        return parseGroupInfo(json);
    }
}
