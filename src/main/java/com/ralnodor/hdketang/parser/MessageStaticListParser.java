/*
 * Reads the statistical_info array of a response into MessageStaticBean objects, one per element.
 * Each field is copied through its setter only when the element carries that key. Failures from
 * org.json are rethrown as DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.MessageStaticBean;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageStaticListParser implements Parser {

    public List<MessageStaticBean> parseStaticList(String json) throws DataParseError {
        List<MessageStaticBean> staticList = null;
        try {
            JSONObject object = new JSONObject(json);
            if (object.has("statistical_info")) {
                staticList = new ArrayList<>();
            }
            // getJSONArray throws when statistical_info is absent or not an array, so that case
            // ends in DataParseError. A successful call therefore returns a non-null list, which
            // is empty for an empty array.
            JSONArray mJSONArray1 = object.getJSONArray("statistical_info");
            for (int i = 0; i < mJSONArray1.length(); i++) {
                JSONObject response = mJSONArray1.getJSONObject(i);
                MessageStaticBean staticBean = new MessageStaticBean();
                if (response.has("receiver_id")) {
                    staticBean.setReceiver_id(response.getString("receiver_id"));
                }
                if (response.has("message_id")) {
                    staticBean.setMessage_id(response.getString("message_id"));
                }
                if (response.has("message_source")) {
                    staticBean.setMessage_source(response.getString("message_source"));
                }
                if (response.has("create_at")) {
                    staticBean.setCreate_at(response.getString("create_at"));
                }
                // is_read and is_sign must be JSON booleans or the strings "true" or "false",
                // otherwise getBoolean throws. is_sign is stored through setIs_signed.
                if (response.has("is_read")) {
                    staticBean.setIs_read(response.getBoolean("is_read"));
                }
                if (response.has("is_sign")) {
                    staticBean.setIs_signed(response.getBoolean("is_sign"));
                }
                staticList.add(staticBean);
            }
        } catch (JSONException e) {
            throw new DataParseError(e);
        }
        return staticList;
    }

    @Override
    public Object parse(String json) throws DataParseError {
        return parseStaticList(json);
    }
}
