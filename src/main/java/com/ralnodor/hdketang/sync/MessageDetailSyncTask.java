/*
 * Fetches published-message info for messageType in load, which also creates messageDao. In save,
 * after the base save, each type-5 message from that info is stored as a recommended message, once
 * per detail entry. Success in either step depends only on whether the fetch returned info, not on
 * what the individual saves return.
 */
package com.ralnodor.hdketang.sync;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.messagequery.MessageQueryService;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.database.RecommendMessageDao;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.DateUtil2;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 消息详情
 */
public class MessageDetailSyncTask extends MessageTask {

    public MessageDetailSyncTask(Context context, JSONObject params) {
        super(context, params);
    }

    @Override
    public boolean load() throws VolleyError {
        groupInfo = MessageQueryService.getPublishMessageInfo(context, messageType);
        messageDao = new MessageDao();
        return groupInfo != null;
    }

    @Override
    public boolean save() {
        boolean result = false;
        super.save();
        if (groupInfo != null && groupInfo.getMsgList() != null) {
            // The timestamp is taken once before the loop, so every message in one save that lacks
            // created_at gets the same time.
            String currTime = DateUtil2.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            RecommendMessageDao dao = new RecommendMessageDao();
            for (Message message : groupInfo.getMsgList()) {

                // 缺少创建时间时使用当前时间
                if(TextUtils.isEmpty(message.getCreated_at())){
                    message.setCreated_at(currTime);
                }

                // Only type 5 has a case. Every other type falls through the switch and is not
                // stored.
                switch (DateUtil2.toInt(message.getMessage_type())) {

                    case 5:

                        List<Message.Detail> detailList = message.parseDetailList();
                        // An empty or missing detail list skips this message, and later
                        // messages are still processed.
                        if (detailList == null || detailList.size() == 0) {
                            break;
                        }
                        // The same Message object is reused for each detail: every pass replaces
                        // its detail before saving. A message with three details therefore
                        // produces three saveMessage calls, each with a different detail set.
                        for (int i = 0; i < detailList.size(); i++) {
                            message.setDetail(detailList.get(i));
                            long id = dao.saveMessage(context, message);
                        }
                        break;
                }
            }
        }
        if (groupInfo != null) {
            result = true;
        }
        return result;
    }

}
