/*
 * Extracts the message list from a grouped-message response by delegating to
 * MessageGroupInfoParser.parseGroupInfo. Empty input, a null group, or a missing or empty list
 * each log an error and return null, and any exception is printed and swallowed, so callers get
 * null instead of an exception.
 */
package com.ralnodor.hdketang.parser;

import android.text.TextUtils;

import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageGroupInfo;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.http.listener.Parser;

import java.util.List;

public class MessageListParser implements Parser {

    @Override
    public Object parse(String object) {
        return parseMessageList(object);
    }

    public List<Message> parseMessageList(String json) {
        List<Message> datalist = null;

        try {
            MessageGroupInfoParser messageGroupInfoParser = new MessageGroupInfoParser();

            if (TextUtils.isEmpty(json)) {
                Logger.logError("无数据");
                return datalist;
            }
            MessageGroupInfo bean = messageGroupInfoParser.parseGroupInfo(json);
            // A list of size zero is treated the same as no list, so callers never receive an
            // empty list, only null or a non-empty one.
            if (bean == null || bean.getMsgList() == null || bean.getMsgList().size() <= 0) {
                Logger.logError("无消息");
                return datalist;
            }

            datalist = bean.getMsgList();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return datalist;
    }
}
