/*
 * Handles a batch of ids from params in one of two modes, chosen at construction. load reads the
 * ids, and save resets read status in HwContentRepository and then deletes theme rows and content
 * for each id. With markAsRead set, the ids are treated as message ids and mapped to theme ids
 * through MessageThemeDao. Otherwise the same ids are used directly as theme ids. save needs load
 * to have run first, or messageIds is null and nothing happens.
 */
package com.ralnodor.hdketang.sync;

import android.content.Context;
import android.text.TextUtils;

import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.database.MessageThemeDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageMarkTask extends BaseTask {

    private final boolean markAsRead;
    private List<String> messageIds;

    public MessageMarkTask(Context context, JSONObject params, boolean markAsRead) {
        super(context, params);
        this.markAsRead = markAsRead;
    }

    /**
     * Ids with no theme id, or an empty one, are skipped. The batch update is still issued when
     * the resulting array is empty.
     */
    private void removeMessages(MessageThemeDao themeDao) {
        final List<String> themeIds = new ArrayList<>();
        for (int i = 0; i < messageIds.size(); i++) {
            final String themeId = themeDao.getThemeId(messageIds.get(i));
            if (!TextUtils.isEmpty(themeId)) {
                themeIds.add(themeId);
            }
        }
        new HwContentRepository().updateReadStatusBatch(themeIds.toArray(new String[0]), 0);
    }

    @Override
    public boolean load() {
        messageIds = getIdList(params);
        return messageIds != null;
    }

    @Override
    public boolean save() {
        try {
            if (messageIds != null) {
                final MessageThemeDao themeDao = new MessageThemeDao();
                final HwContentRepository contentDao = new HwContentRepository();
                if (markAsRead) {
                    removeMessages(themeDao);
                } else {
                    // In this mode the read-status reset uses the ids from getIdArray(params),
                    // while the deletes below use messageIds read by getIdList in load.
                    String[] ids = getIdArray(params);
                    HwContentRepository hwContentRepository = new HwContentRepository();
                    hwContentRepository.updateReadStatusBatch(ids, 0);
                }
                for (int i = 0; i < messageIds.size(); i++) {
                    final String messageId = messageIds.get(i);
                    if (markAsRead) {
                        // The theme id is looked up before the message's theme row is deleted.
                        // Content is deleted only when that lookup gave a non-empty id.
                        final String themeId = themeDao.getThemeId(messageId);
                        themeDao.deleteByMessageId(messageId);
                        if (!TextUtils.isEmpty(themeId)) {
                            contentDao.deleteContent(themeId);
                        }
                    } else {
                        themeDao.deleteThemeById(messageId);
                        contentDao.deleteContent(messageId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Returns true unless an exception was thrown. Exceptions are printed and reported as false.
        return true;
    }

}
