/*
 * Reads and writes chat messages through the LBS_Message DAO of the shared LbsDbHelper. Each
 * method takes an optional Context and falls back to the one captured at construction. Failures
 * are logged, and the method returns false, an empty list or nothing rather than throwing. A
 * caller can check isMessageIdAvailable before insertMessage, page history with queryMessages, and
 * later change a message's send state by its message_id.
 */
package com.valrivel.lbs.data.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.ralnodor.hdketang.entity.LBS_Message;
import com.valrivel.lbs.core.db.LbsDbHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 和孩子的聊天消息（LBS_Message）的存取，消息以 message_id 区分。
 */
public class MessageDbHelper {
    private static final String TAG = "MessageDbHelper";
    private final Context context;

    public MessageDbHelper(Context context) {
        // The application context is kept as the fallback for calls that pass a null ctx.
        this.context = context.getApplicationContext();
    }

    private Dao<LBS_Message, Integer> dao(Context ctx) throws SQLException {
        // A null ctx falls back to the stored application context. The helper is still the one
        // process-wide singleton either way.
        return LbsDbHelper.getInstance(ctx == null ? context : ctx).getDao(LBS_Message.class);
    }

    /**
     * 存入一条消息；成功返回 true（message 的 id 随之被填上）。
     */
    public boolean insertMessage(Context ctx, LBS_Message message) {
        try {
            // create returns the number of rows inserted, so only exactly one counts as success.
            return dao(ctx).create(message) == 1;
        } catch (SQLException e) {
            Log.e(TAG, "insertMessage", e);
            return false;
        }
    }

    /**
     * 还没有消息使用这个 message_id 时为 true；查询失败时为 false。
     */
    public boolean isMessageIdAvailable(Context ctx, String messageId) {
        try {
            // countOf of rows with this message_id, so any existing match makes the id
            // unavailable.
            return dao(ctx).queryBuilder().where().eq(LBS_Message.MESSAGE_ID, messageId).countOf() == 0;
        } catch (SQLException e) {
            Log.e(TAG, "isMessageIdAvailable", e);
            return false;
        }
    }

    /**
     * 一张卡的一页历史消息：跳过最新的 offset 条，取其前的 limit 条，按时间先后排列返回。
     */
    public List<LBS_Message> queryMessages(Context ctx, String cardId, int offset, int limit) {
        List<LBS_Message> messages = new ArrayList<LBS_Message>();
        try {
            QueryBuilder<LBS_Message, Integer> builder = dao(ctx).queryBuilder();
            // For example, offset 0 with limit 20 takes the 20 newest rows by descending id, and
            // offset 20 takes the 20 before those.
            builder.orderBy(LBS_Message.ID, false).offset((long) offset).limit((long) limit);
            builder.where().eq(LBS_Message.CARD_ID, cardId);
            messages.addAll(builder.query());
            // The page was fetched newest first. Reversing it returns the page oldest first for
            // display.
            Collections.reverse(messages);
        } catch (SQLException e) {
            Log.e(TAG, "queryMessages", e);
        }
        return messages;
    }

    /**
     * 改写一条消息的发送状态（state 为数字文本，如 Level.LEVEL_2 + ""）。
     */
    public void updateSendState(Context ctx, String messageId, String state) {
        try {
            UpdateBuilder<LBS_Message, Integer> builder = dao(ctx).updateBuilder();
            // state is parsed to an int. A null or non-numeric value throws NumberFormatException,
            // which the second handler logs, and nothing is updated.
            builder.updateColumnValue(LBS_Message.SEND_STATE, Integer.valueOf(state));
            builder.where().eq(LBS_Message.MESSAGE_ID, messageId);
            // Every row with this message_id is updated. If no row matches, nothing changes and no
            // error is raised.
            builder.update();
        } catch (SQLException e) {
            Log.e(TAG, "updateSendState", e);
        } catch (NumberFormatException e) {
            Log.e(TAG, "updateSendState: bad state " + state);
        }
    }
}
