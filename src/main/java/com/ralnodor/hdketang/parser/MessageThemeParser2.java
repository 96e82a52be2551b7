/*
 * Maps one JSON message object onto a MessageTheme, copying its ids, type, receivers and creation
 * time. The nested "text" string is decoded as a second JSON document that holds the content and
 * an optional attachment array. org.json reads the outer object, while Gson handles the inner text
 * and converts the attachments into AttachDescription items. parse delegates to parseMessage, and
 * outer failures become DataParseError.
 */
package com.ralnodor.hdketang.parser;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 对消息主题进行解析
 */
public class MessageThemeParser2 implements Parser {

    @Override
    public Object parse(String response) throws DataParseError {
        return parseMessage(response);
    }

    public MessageTheme parseMessage(String response) throws DataParseError {
        MessageTheme message = null;
        try {
            JSONObject jsonObject = new JSONObject(response);

            // The MessageTheme is created only here and starts with is_read 1 and is_come 0. A
            // response without "sender_id" therefore returns null if no other known key is
            // present, and ends in DataParseError as soon as another known key is assigned.
            if (jsonObject.has("sender_id")) {
                message = new MessageTheme();
                message.is_read = 1;
                message.is_come = 0;
                message.sender_id = jsonObject.getString("sender_id");
            }


            if (jsonObject.has("receiver_id")) {
                message.receiver_id = jsonObject.getString("receiver_id");
            }

            if (jsonObject.has("message_id")) {
                message.id = jsonObject.getString("message_id");
            }

            if (jsonObject.has("message_type")) {
                // message_type arrives as a string and is converted with DateUtil2.parseInt.
                message.message_type = DateUtil2.parseInt(jsonObject.getString("message_type"));
            }

            if (jsonObject.has("recivers")) {
                message.receivers = jsonObject.getString("recivers");
            }

            // "text" holds JSON encoded as a string, for example {"content":"hi","url":[...]}, so
            // it is parsed a second time instead of being read as a nested object.
            if (jsonObject.has("text")) {
                String text = jsonObject.getString("text");
                if (!TextUtils.isEmpty(text)) {


                    try {
                        JsonElement json = new JsonParser().parse(text);
                        JsonObject jsonObj = (JsonObject) json;
                        message.text = jsonObj.get("content").getAsString();

                        if (jsonObj.has("url")) {
                            List<AttachDescription> listAttach = new ArrayList<AttachDescription>();
                            JsonElement jsonArray = jsonObj.get("url");


                            // The raw attachment JSON is kept as text in attach_json and is also
                            // deserialized separately into a list of AttachDescription for
                            // setAttach_list.
                            message.attach_json = jsonArray.toString();


                            JsonArray jsonArrayAttach = jsonArray.getAsJsonArray();

                            Type d = new TypeToken<List<AttachDescription>>() {
                            }.getType();
                            Gson gson = new Gson();
                            ArrayList<AttachDescription> urls = gson.fromJson(jsonArrayAttach, d);
                            message.setAttach_list(urls);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            if (jsonObject.has("created_at")) {
                message.create_at = jsonObject.getString("created_at");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return message;
    }

}
