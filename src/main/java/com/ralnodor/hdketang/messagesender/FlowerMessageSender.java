/*
 * Sends a "flower" built from a MessageTheme, either to the class circle or to the business
 * system. sendFlower rewrites the theme's text in place with a flower prefix and then shares the
 * theme through ThemeApi.shareToBjq, so the caller's theme keeps the altered text.
 * sendUnxinMessage posts the theme's text and attachments, wrapped in two layers of JSON by
 * buildMessageJson, together with fixed receiver and type parameters, and parses the reply with
 * SimpleMessageParser.
 */
package com.ralnodor.hdketang.messagesender;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.parser.SimpleMessageParser;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.entity.BJQCodeMsg;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.homework.ThemeApi;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.SynRequest;
import com.valrivel.common.utils.GsonUtil;

import java.util.Map;

/**
 * 送小红花
 */

public class FlowerMessageSender extends BaseApi {

    /**
     * 给班级圈发送鲜花
     * @param theme
     * @return
     */
    public static BJQCodeMsg sendFlower(MessageTheme theme) throws VolleyError{
        // The prefix must be added before sharing. Each call prefixes again, so calling twice on
        // one theme doubles it.
        addFlowerText(theme);
        return ThemeApi.shareToBjq(theme);
    }

    /**
     * 给业务系统发送自定义message
     * @param theme
     * @return
     */
    public static Message sendUnxinMessage(MessageTheme theme) throws VolleyError{

        VcomApi api = new VcomApi(getUrl(R.string.url_send_for_unxin));

        api.addParams("sender_id", getUserId());
        api.addParams("school_id", getSchoolId());
        api.addParams("receiver_user_ids", theme.receiver_id);
        // Only receiver_user_ids comes from the theme; the group list, receiver type and message
        // type are fixed values.
        api.addParams("receiver_group_ids", "");
        api.addParams("receiver_type", "1");
        api.addParams("message_type", 20);

        api.addParams("text", buildMessageJson(theme));

        RequestFuture<Message> future = RequestFuture.newFuture();
        // appContext comes from BaseApi because this static method receives no Context.
        SynRequest<Message> request = new SynRequest<Message>(appContext, api, future, new SimpleMessageParser()){};

        return request.getResult();
    }

    @NonNull
    private static void addFlowerText(MessageTheme theme) {
        // For example, with the selected name "A" and text "good", the text becomes
        // "#送红花#A,今日被送小红花  good". The selection info must be non-null.
        theme.text = "#"+ "送红花"+"#"+
                theme.getSelect_info().getPerformSelectedName()+",今日被送小红花  "+theme.text;
    }

    private static String buildMessageJson(MessageTheme theme) {
        // If an exception is thrown part way, the method returns what contentStr held at that
        // point: "" or the plain theme text rather than JSON.
        String contentStr = "";
        try {
            getCurrentUser().getRealName();
            contentStr = theme.text;

            Map<String, Object> jsonContentMap = new ArrayMap<>();

            Map<String, Object> contentMap = new ArrayMap<>();

            jsonContentMap.put("subject", MessageTypeHelper.getFeedbackTitle(223));
            jsonContentMap.put("sub_type", "223");
            jsonContentMap.put("title", MessageTypeHelper.getFeedbackTitle(223));
            jsonContentMap.put("content", contentStr);
            //附件列表
            jsonContentMap.put("feedback_type", theme.feedback_type);
            jsonContentMap.put("url", theme.getAttach_list());

            contentMap.put("subject", MessageTypeHelper.getFeedbackTitle(223));
            contentMap.put("content", contentStr);
            // The inner map is serialized to a string and stored as json_text, so the final
            // payload holds JSON text inside a JSON string field.
            contentMap.put("json_text", GsonUtil.toJson(jsonContentMap));

            contentStr = GsonUtil.toJson(contentMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentStr;
    }
}
