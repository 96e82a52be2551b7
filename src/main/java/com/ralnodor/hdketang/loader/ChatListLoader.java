/*
 * Loads the chat list from MessageDao on the loader's worker thread, while RefreshingLoader
 * supplies caching and broadcast-driven reloads.
 */
package com.ralnodor.hdketang.loader;

import android.content.Context;

import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.Message;

import java.util.List;

/**
 * 会话列表：每个联系人/群组最近的一条消息（MessageDao.getRecentThreads）
 */
public class ChatListLoader extends RefreshingLoader<List<Message>> {

    public ChatListLoader(Context context) {
        super(context);
    }

    @Override
    public List<Message> loadInBackground() {
        return new MessageDao().getRecentThreads();
    }
}
