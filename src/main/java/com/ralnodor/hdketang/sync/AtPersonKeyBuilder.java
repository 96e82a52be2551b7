package com.ralnodor.hdketang.sync;

import android.text.TextUtils;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;

import java.util.List;

/**
 * 群聊“有人@我”提示：键为 群组ID + "at_person"，值为会话列表里显示在预览前的提示
 */
public class AtPersonKeyBuilder {
    public static final String KEY_SUFFIX = "at_person";
    public static final String PROMPT = "[有人@我]";

    /**
     * Marks every group whose new messages mention the current user as "@" + real name, sent by
     * someone else.
     */
    public void build(List<Message> messages) {
        if (messages == null) {
            return;
        }
        User me = UserDbUtil.getCurrentUser(UxinApplication.getContext());
        if (me == null || TextUtils.isEmpty(me.getRealName())) {
            return;
        }
        String mention = "@" + me.getRealName();
        for (Message message : messages) {
            if (TextUtils.isEmpty(message.group_id) || message.content == null) {
                continue;
            }
            if (me.getUserId() != null && me.getUserId().equals(message.sender_id)) {
                continue;
            }
            if (message.content.contains(mention) || message.content.contains("＠" + me.getRealName())) {
                PrefUtil.putString(UxinApplication.getContext(), message.group_id + KEY_SUFFIX, PROMPT);
            }
        }
    }

    /**
     * Clears the prompt once the group chat is opened.
     */
    public void clearKey(String key) {
        PrefUtil.putString(UxinApplication.getContext(), key, "");
    }

    /**
     * The prompt stored under key, or "" when there is none.
     */
    public String getValue(String key) {
        return PrefUtil.getString(UxinApplication.getContext(), key);
    }
}
