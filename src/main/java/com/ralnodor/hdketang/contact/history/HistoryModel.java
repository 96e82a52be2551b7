/*
 * Reads stored messages of one type a page at a time and marks that type read. Each call opens a
 * fresh MessageDao.
 */
package com.ralnodor.hdketang.contact.history;

import android.content.Context;

import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.Message;

import java.util.List;

/**
 * 收到的某类消息（本地 message 表，新的在前）
 */
public class HistoryModel {
    /**
     * Also decides where the list ends: HistoryPresenter treats any page shorter than this as the
     * last one.
     */
    public static final int PAGE_SIZE = 10;

    public List<Message> loadPage(int messageType, int offset) {
        return new MessageDao().queryMessagesByType(messageType, offset, PAGE_SIZE);
    }

    public void markRead(Context context, int messageType) {
        new MessageDao().markReadByType(context, messageType);
    }
}
