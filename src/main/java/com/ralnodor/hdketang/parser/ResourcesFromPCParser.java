/*
 * Collects the "content" strings of a JSON "messages" array into a ResourcesFromPC, with one
 * MessagesBean per entry that has content. The result is null when "messages" is absent. When the
 * array exists, the message list is attached only after an entry with content is found. So an
 * array with no such entries yields a ResourcesFromPC whose messages were never set.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.ResourcesFromPC;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourcesFromPCParser implements Parser {

    @Override
    public Object parse(String response) throws DataParseError {
        return parseResources(response);
    }

    public ResourcesFromPC parseResources(String response) throws DataParseError {
        ResourcesFromPC resourcesFromPC = null;
        try {
            JSONObject object = new JSONObject(response);
            if (object.has("messages")) {
                resourcesFromPC = new ResourcesFromPC();
                JSONArray jsonArray = object.getJSONArray("messages");
                // One list is shared across all iterations, and entries without "content" are
                // skipped without adding anything.
                List<ResourcesFromPC.MessagesBean> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.has("content")) {
                        ResourcesFromPC.MessagesBean messagesBean = new ResourcesFromPC.MessagesBean();
                        String content = jsonObject.getString("content");
                        messagesBean.setContent(content);
                        list.add(messagesBean);
                        // Called once per matching entry with the same list instance; because the
                        // call sits inside the check, messages stay unset when no entry matches.
                        resourcesFromPC.setMessages(list);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return resourcesFromPC;
    }

}
