/*
 * Stores, counts, updates and deletes chat and notice rows in the MESSAGE table, using ORMLite
 * query, update and delete builders plus a few raw SQL strings run through AppDatabase. The
 * integer message_type drives most logic: types below 5 are one-to-one or group conversations,
 * while 5, 6, 7, 11, 12, 13, 18 and 20 are handled as typed notices. The is_read, is_come and
 * send_state columns mark read rows, received rows and state-4 pending content. countUnreadFor and
 * deleteMessage take a Message, switch on its type and hand off to private helpers.
 * getRecentThreads merges the newest row per conversation with one notice row and one type-20 row,
 * then prepends a fixed entry chosen by the current user's role.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.SignedItem;
import com.ralnodor.hdketang.entity.SnSendmessagelog;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.utils.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds no state besides dbHelper. Most methods catch their own exceptions, print the stack trace
 * and return a default (null, 0, -1, false, or an empty or partly filled list) instead of
 * propagating the failure.
 */
public class  MessageDao {
    /**
     * Fetched once per DAO from the application context. Several methods instead call
     * AppDatabase.getInstance with a caller-supplied or application context, which also goes
     * through the same static factory.
     */
    private AppDatabase dbHelper = AppDatabase.getInstance(UxinApplication.getContext());


    /**
     * Returns the newest unread message of the given type, or null when no row matches or the
     * query throws.
     */
    public Message findFirstUnreadByType(int msgType) {
        Message msg = null;
        QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
        try {
            Where<Message, String> where = queryBuilder.where();
            where.eq("is_read", 0);
            where.and();
            where.eq("message_type", msgType);
            // Descending created_at combined with offset 0 and limit 1 picks only the single most
            // recent matching row.
            queryBuilder.orderBy("created_at", false);
            queryBuilder.offset(0);
            queryBuilder.limit(1);
            // Runs the built query through AppDatabase.queryList rather than queryBuilder.query();
            // the size check below covers an empty result.
            List<Message> result = AppDatabase.getInstance(UxinApplication.getContext()).queryList(Message.class, queryBuilder);
            if (result.size() == 0) {
                msg = null;
            } else {
                msg = result.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Sets is_read to 1 on every row of the type, with no is_read filter, so rows that are already
     * read are rewritten too.
     */
    public void markTypeRead(int msgType) {
        UpdateBuilder<Message, String> updateBuilder = dbHelper.getDao(Message.class).updateBuilder();
        try {
            Where<Message, String> where = updateBuilder.updateColumnValue("is_read", 1).where();
            where.eq("message_type", msgType);
            // The where clause is attached to the update builder again before the update is handed
            // to dbHelper.
            updateBuilder.setWhere(where);
            dbHelper.update(Message.class,updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 计算指定消息类型的未读消息条数
     */
    public long countUnreadByType(int type) {
        // Counts rows where is_read is 0 and message_type equals type. It returns 0 both when
        // nothing matches and when the count throws.
        QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
        try {
            Where<Message, String> where = queryBuilder.where();
            where.eq("is_read", 0);
            where.and();
            where.eq("message_type", type);
            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 标记指定类型的消息已读状态
     */
    public void markReadByType(Context context,int msgType) {
        // Runs the same update as markTypeRead, setting is_read to 1 for every row of msgType.
        UpdateBuilder<Message, String> updateBuilder = dbHelper.getDao(Message.class).updateBuilder();
        try {
            Where<Message, String> where = updateBuilder.updateColumnValue("is_read", 1).where();
            where.eq("message_type", msgType);
            updateBuilder.setWhere(where);

            dbHelper.update(Message.class,updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * 未读消息统计
     */
    public long countUnread() {
        long count = 0;
        QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
        try {
            // Builds (type not in 5, 10, 9, 18, 16, 8, 11) AND is_read = 0. For example, an unread
            // type-3 chat row is counted, but an unread type-9 or type-18 row is not.
            Where<Message, String> where = queryBuilder.where();
            where.and(
                    where.ne("message_type", 5),
                    where.ne("message_type", 10),
                    where.ne("message_type", 9),
                    where.ne("message_type", 18),
                    where.ne("message_type", 16),
                    where.ne("message_type", 8),
                    where.ne("message_type", 11)
            );
            where.and();
            where.eq("is_read", 0);


            //发件箱
            QueryBuilder<SnSendmessagelog, String> sendLogQueryBuilder = dbHelper.queryBuilder(SnSendmessagelog.class);
            Where<SnSendmessagelog, String> sendLogWhere = sendLogQueryBuilder.where();
            sendLogWhere.eq("isRead", "0");//未读消息
            // Unread outbox entries are counted separately by SendLogDao and added to the message
            // count. For example, 3 unread messages plus 2 unread send-log entries gives a total
            // of 5.
            long sendLogUnread = new SendLogDao().countUnread(UxinApplication.getContext());

            // Both terms sit in one assignment, so if countOf throws, count stays 0 even though
            // the send-log count was already fetched.
            count = queryBuilder.countOf() + sendLogUnread;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }


    /***
     * 统计类型为5或11的未读消息
     */
    public long countUnreadInteractions() {
        long count = 0;
        QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
        try {
            // Builds is_read = 0 AND (type 5 OR type 11). Nesting the or inside the and keeps the
            // read filter applied to both types.
            Where<Message, String> where = queryBuilder.where();
            where.and(where.eq("is_read", 0), where.or(where.eq("message_type", 5), where.eq("message_type", 11)));
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }


    /***
     * 统计类型为6、7、12、13的未读消息
     */
    private long countUnreadNotifications() {
        long count = 0;
        try {
            QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
            // The four-way or is followed by and(), which makes the clause (6 OR 7 OR 12 OR 13)
            // AND is_read = 0.
            Where<Message, String> where = queryBuilder.where();
            where.or(where.eq("message_type", 6),
                    where.eq("message_type", 7),
                    where.eq("message_type", 12),
                    where.eq("message_type", 13)
            );
            where.and();
            where.eq("is_read", 0);
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 统计类型为6或12的未读消息
     */
    private long countUnreadAlerts() {
        long count = 0;
        QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
        try {
            // Counts unread rows of type 6 or 12, the same pattern as countUnreadNotifications but
            // with only two types.
            Where<Message, String> where = queryBuilder.where();
            where.or(where.eq("message_type", 6),
                    where.eq("message_type", 12));
            where.and();
            where.eq("is_read", 0);
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 计算未读会话
     */
    private long countUnreadConversation(Message targetMessage) {
        long count = 0;
        QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
        Where<Message, String> where = queryBuilder.where();
        try {
            where.eq("is_read", 0);
            where.and();
            // In a group, every unread row with that group_id counts. Otherwise the pair is
            // matched in both directions with no group: for a target sent A to B, unread rows A→B
            // and B→A both count.
            if (targetMessage.isGroupChat()) {//群聊
                where.eq("group_id", targetMessage.group_id);
            } else {//单聊
                where.and(where.isNull("group_id"), where.or(where.eq("sender_id", targetMessage.sender_id).and().eq("receiver_id", targetMessage.receiver_id), where.eq("receiver_id", targetMessage.sender_id).and().eq("sender_id", targetMessage.receiver_id)));
            }
            where.and();
            where.lt("message_type", 5);
            // Because of the preceding message_type < 5 test, only conversation rows are counted,
            // even though the sender or group filter alone could also match notice rows.
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 统计指定发送人类型为7或18的未读消息
     */
    private long countUnreadNotices(Message message) {
        long count = 0;
        QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
        try {
            // Counts unread rows of type 7 or 18 whose sender_id equals the given message's
            // sender_id.
            Where<Message, String> where = queryBuilder.where();
            where.or(where.eq("message_type", 7),
                    where.eq("message_type", 18));
            where.and();
            where.eq("is_read", 0);
            where.and();
            where.eq("sender_id", message.sender_id);
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 根据不同消息类型计算出未读条数
     */
    public long countUnreadFor(Context context,Message message) {
        // A null message or type 0 short-circuits to 0 before any query runs.
        if (message == null || message.message_type == 0) return 0;
        int type = message.message_type;
        long count = 0;
        // Types 1–4 count one conversation, 5, 11 and 20 count their own type, and 6, 7, 8, 12, 13
        // and 18 all return the shared countUnreadNotifications total, which covers only types 6,
        // 7, 12 and 13. Type 17 goes through countBySenderAndType. Any other type, for example 9
        // or 10, leaves count at 0.
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                count = countUnreadConversation(message);
                break;
            case 5:
            case 20:
                count = countUnreadByType(type);
                break;
            case 6:
                count = countUnreadNotifications();
                break;
            case 7:
                count = countUnreadNotifications();
                break;
            case 8:
                count = countUnreadNotifications();
                break;
            case 11:
                count = countUnreadByType(type);
                break;
            case 12:
                count = countUnreadNotifications();
                break;
            case 13:
                count = countUnreadNotifications();
                break;
            case 17:
                count = countBySenderAndType(message.sender_id,type);
                break;
            case 18:
                count = countUnreadNotifications();
                break;
            default:
                break;
        }
        return count;
    }

    /**
     * 按发送人和类型统计未读条数,当前始终返回0
     */
    private long countBySenderAndType(String senderId, int msgType) {
        return 0L;
    }

    /**
     * 查询所有最近的会话条目
     */
    public List<Message> getRecentThreads() {
        // Collects the newest row per private thread, the newest row per group, one notice row and
        // one type-20 row, then sorts them. Any exception stops the collection, but the fixed
        // entry is still prepended.
        List<Message> messages = new ArrayList<>();
        try {
            StringBuilder sql = new StringBuilder();
            List<Message> privateMessages;//单聊
            List<Message> groupMessages;//群聊

            String baseSql = "SELECT DISTINCT SENDER_ID AS THREAD_ID,CREATED_AT  FROM MESSAGE WHERE  GROUP_ID IS NULL";
            String baseSql1 = "SELECT DISTINCT RECEIVER_ID AS THREAD_ID,CREATED_AT  FROM MESSAGE WHERE  GROUP_ID IS NULL";
            String baseSql2 = "SELECT DISTINCT GROUP_ID AS THREAD_ID,CREATED_AT  FROM MESSAGE WHERE  GROUP_ID IS NOT NULL ";
            // Builds one column of distinct thread ids taken from senders, receivers and groups. A
            // private A→B row at t1 yields (A,t1) and (B,t1), and a group-G row yields (G,t1); the
            // outer DISTINCT collapses these to A, B and G.
            sql.append("SELECT DISTINCT THREAD_ID FROM ").append("(").append(baseSql).append(" UNION ").append(baseSql1)
                    .append(" UNION ").append(baseSql2).append(" ORDER BY CREATED_AT)");
            String selectRelatives = sql.toString();

            //处理私有对话会话
            String sqlQueryLastPrivateRecord = "SELECT * FROM MESSAGE  WHERE (SENDER_ID=? OR  RECEIVER_ID=?)  AND GROUP_ID IS NULL  AND MESSAGE_TYPE<5 ORDER BY CREATED_AT DESC LIMIT 1";
            // The same id list feeds both the private and the group pass. Each pass filters out
            // ids its own per-id query cannot match.
            privateMessages = queryPrivateThreads(selectRelatives, sqlQueryLastPrivateRecord);
            messages.addAll(privateMessages);

            //处理群聊对话会话
            String sqlQueryLastGroupRecord = "SELECT * FROM MESSAGE WHERE GROUP_ID=?  AND MESSAGE_TYPE<5 ORDER BY CREATED_AT DESC LIMIT 1";
            groupMessages = queryGroupThreads(selectRelatives, sqlQueryLastGroupRecord);
            messages.addAll(groupMessages);

            //查询通知类型【保留最近1条】
            List<Message> notifications = queryCommonMessages(6, 0, 1);
            if (notifications != null) {
                messages.addAll(notifications);
            }

            //查询类型20的消息【保留最近1条】
            List<Message> invitations = queryMessagesByType(20, 0, 1);
            if (invitations != null) {
                messages.addAll(invitations);
            }

            //对消息集合进行排序
            if (messages.size() > 0) {
                // Ordering comes from Message's own Comparable implementation, applied to the
                // private, group, notice and type-20 entries together.
                Collections.sort(messages);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Inserting at index 0 after sorting keeps the role-dependent fixed entry at the head of
        // the list, whatever the sort order is.
        messages.addAll(0, getFixedMessages());
        return messages;
    }

    /**
     * For each thread id, runs the private query, which selects the newest ungrouped conversation
     * row where that id is sender or receiver, and converts each returned row into a Message.
     */
    private List<Message> queryPrivateThreads(String relatives,String message) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<ArrayMap> linkIds = dbHelper.sqlQueryObjectList(relatives);
        List<Message> privateMessages = new ArrayList<>();
        if (linkIds != null && linkIds.size() > 0) {
            // The current user's id also appears in the id list. Skipping it prevents a thread
            // entry keyed on the user themselves.
            String me = UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId();
            for (ArrayMap linkId : linkIds) {
                String partnerId = (String) linkId.get("THREAD_ID");
                if (TextUtils.isEmpty(partnerId)) continue;
                if (me.equals(partnerId)) continue;
                // The same id binds both placeholders, so the query matches rows where the partner
                // either sent or received.
                Cursor linkedMessages = db.rawQuery(message,
                        new String[]{partnerId, partnerId});

                while (linkedMessages.moveToNext()) {
                    Message message1 = cursorToMessage(linkedMessages);
                    privateMessages.add(message1);
                }
                // Each per-id cursor is closed before the next id is queried.
                linkedMessages.close();
            }
        }
        return privateMessages;
    }


    /**
     * Copies named columns from the current cursor row into a new Message, so the cursor must
     * already be positioned on a row. It relies on the SELECT * queries exposing every one of
     * these lowercase column names.
     */
    @NonNull
    private Message cursorToMessage(Cursor linkedMessages) {
        Message message1 = new Message();
        message1.id = linkedMessages.getInt(linkedMessages.getColumnIndex("id"));
        message1.content = linkedMessages.getString(linkedMessages.getColumnIndex("content"));
        message1.created_at = linkedMessages.getString(linkedMessages.getColumnIndex("created_at"));
        message1.sender_id = linkedMessages.getString(linkedMessages.getColumnIndex("sender_id"));
        message1.receiver_id = linkedMessages.getString(linkedMessages.getColumnIndex("receiver_id"));
        message1.group_id = linkedMessages.getString(linkedMessages.getColumnIndex("group_id"));
        message1.message_type = linkedMessages.getInt(linkedMessages.getColumnIndex("message_type"));
        message1.message_id = linkedMessages.getString(linkedMessages.getColumnIndex("message_id"));
        message1.audio_path = linkedMessages.getString(linkedMessages.getColumnIndex("audio_path"));
        message1.is_come = linkedMessages.getInt(linkedMessages.getColumnIndex("is_come"));
        message1.is_read = linkedMessages.getInt(linkedMessages.getColumnIndex("is_read"));
        message1.is_read_static = linkedMessages.getInt(linkedMessages.getColumnIndex("is_read_static"));
        message1.is_sign = linkedMessages.getInt(linkedMessages.getColumnIndex("is_sign"));
        message1.is_all_read = linkedMessages.getInt(linkedMessages.getColumnIndex("is_all_read"));
        message1.send_state = linkedMessages.getInt(linkedMessages.getColumnIndex("send_state"));
        message1.source_image_url = linkedMessages.getString(linkedMessages.getColumnIndex("source_image_url"));
        message1.thumb_image_url = linkedMessages.getString(linkedMessages.getColumnIndex("thumb_image_url"));
        message1.select_info = linkedMessages.getString(linkedMessages.getColumnIndex("select_info"));
        message1.audio_length = linkedMessages.getString(linkedMessages.getColumnIndex("audio_length"));
        message1.receiver_type = linkedMessages.getInt(linkedMessages.getColumnIndex("receiver_type"));
        return message1;
    }

    /**
     * Tries every id from the union list as a group id, including sender and receiver ids. Only
     * ids equal to some row's GROUP_ID produce a row, namely the newest conversation-type row in
     * that group.
     */
    private List<Message> queryGroupThreads(String relatives,String message) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<ArrayMap> linkIds = dbHelper.sqlQueryObjectList(relatives);
        List<Message> groupMessages = new ArrayList<>();
        if (linkIds != null && linkIds.size() > 0) {
            for (ArrayMap linkId : linkIds) {
                String groupId = (String) linkId.get("THREAD_ID");
                if (TextUtils.isEmpty(groupId)) continue;
                Cursor linked = db.rawQuery(message,
                        new String[]{groupId});

                while (linked.moveToNext()) {
                    Message message1 = cursorToMessage(linked);
                    groupMessages.add(message1);
                }
                linked.close();
            }
        }
        return groupMessages;
    }

    /**
     * 获取固定的第一行
     */
    private List<Message> getFixedMessages() {
        // Always returns exactly one entry. Parents and teachers get the grade entry, and every
        // other user gets the notice entry.
        List<Message> messages = new ArrayList<>();
        if (UserDbUtil.getCurrentUser(UxinApplication.getContext()).isParent() || UserDbUtil.getCurrentUser(UxinApplication.getContext()).isTeacher()) {
            Message gradeMessage = createFixedMessage("成绩信息");
            gradeMessage.isFixed = true;
            // 1008 is not handled by countUnreadFor or deleteMessage, so both return their
            // defaults (0 and -1) for this entry.
            gradeMessage.message_type = 1008;
            gradeMessage.message_id = StringUtil.getNotNullStr(1008);
            gradeMessage.fix_type = "4";
            messages.add(gradeMessage);
        } else {
            //添加通知
            Message normalMessage = createFixedMessage("通知");
            normalMessage.isFixed = true;
            // Type 10 is one of the types countUnread excludes, and countUnreadFor returns 0 for
            // it.
            normalMessage.message_type = 10;
            normalMessage.message_id = StringUtil.getNotNullStr(6);
            normalMessage.fix_type = "5";
            messages.add(normalMessage);
        }
        return messages;
    }

    /**
     * 创建固定消息
     */
    private Message createFixedMessage(String content) {
        // Fills sender, group, time and receiver type with -1 placeholders; the caller then
        // overrides message_id and sets the type.
        Message message = new Message();
        message.message_id = "-1";
        message.content = content;
        message.sender_id = "-1";
        message.receiver_type = -1;
        message.created_at = "-1";
        message.group_id = "-1";
        return message;
    }

    /**
     * 查询通用类型的消息列表
     */
    public List<Message> queryCommonMessages( Integer last_id, int offset, int limit) {
        List<Message> messages = new ArrayList<>();
        QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
        try {
            // Both role branches build the same (6 OR 13 OR 7 OR 12) test, which is then ANDed
            // with is_come = 1 and returned newest first.
            Where<Message, String> where = queryBuilder.where();
            if (UserDbUtil.getCurrentUser(UxinApplication.getContext()).isTeacher()) {
                where.or(where.eq("message_type", 6),
                        where.eq("message_type", 13),
                        where.eq("message_type", 7),
                        where.eq("message_type", 12));
            } else {
                where.or(where.eq("message_type", 6),
                        where.eq("message_type", 13),
                        where.eq("message_type", 7),
                        where.eq("message_type", 12));
            }
            where.and();
            where.eq("is_come", 1);
            queryBuilder.orderBy("created_at", false);
            queryBuilder.limit(limit);
            queryBuilder.offset(offset);
            // messages starts as an empty list, so a failed query returns an empty list here,
            // whereas queryMessagesByType returns null on failure.
            messages = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * 分页查询指定类型的已接收消息
     */
    public List<Message> queryMessagesByType(int type, int offset, int limit) {
        // Returns null on a SQLException; getRecentThreads checks for null before adding the
        // result.
        List<Message> messages = null;
        QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
        try {
            Where<Message, String> where = queryBuilder.where();
            where.eq("is_come", 1);
            where.and();
            where.eq("message_type", type);
            // Only received rows (is_come = 1) of the type are returned, newest first, paged by
            // offset and limit.
            queryBuilder.orderBy("created_at", false);

            queryBuilder.limit(limit);
            queryBuilder.offset(offset);

            messages = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * 将通用类型的消息标记为已读
     */
    public void markSystemRead(int lastReadId) {
        UpdateBuilder<Message, String> updateBuilder = dbHelper.getDao(Message.class).updateBuilder();
        try {
            // Marks every row of types 6, 7, 12 and 13 as read, with no sender or id filter.
            Where<Message, String> where = updateBuilder.updateColumnValue("is_read", 1).where();
            where.or(where.eq("message_type", 6),
                    where.eq("message_type", 7),
                    where.eq("message_type", 12),
                    where.eq("message_type", 13));
            updateBuilder.setWhere(where);
            dbHelper.update(Message.class,updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /***
     * 将指定类型的通知标记为已读
     */
    public void markReadIfValid(Context context,int type) {
        // The clause is (type 6 OR 12) AND type = given, so only rows of the given type change,
        // and only when that type is 6 or 12. For example, type 12 updates all type-12 rows, while
        // type 7 matches no rows.
        if (MessageTypeHelper.isNewsType(type)) {
            UpdateBuilder<Message, String> updateBuilder = dbHelper.getDao(Message.class).updateBuilder();
            try {
                Where<Message, String> where = updateBuilder.updateColumnValue("is_read", 1).where();
                where.or(where.eq("message_type", 6),
                        where.eq("message_type", 12));
                where.and();
                where.eq("message_type", type);
                updateBuilder.setWhere(where);
                dbHelper.update(Message.class,updateBuilder);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets is_read to 1 on every row whose message_id equals the argument.
     */
    public void markReadById(String message_id) {
        UpdateBuilder<Message, String> updateBuilder = dbHelper.getDao(Message.class).updateBuilder();
        try {
            Where<Message, String> where = updateBuilder.updateColumnValue("is_read", 1).where();
            where.eq("message_id", message_id);
            updateBuilder.setWhere(where);
            dbHelper.update(Message.class,updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将类型为5、6、7、11、12、13的消息标记为已接收
     */
    public void markAllReceived() {
        UpdateBuilder<Message, String> updateBuilder = dbHelper.getDao(Message.class).updateBuilder();
        try {
            // Sets is_come to 1 on every row of these six types. queryCommonMessages and
            // queryMessagesByType only return rows that have is_come = 1.
            Where<Message, String> where = updateBuilder.updateColumnValue("is_come", 1).where();
            where.or(where.eq("message_type", 6),
                    where.eq("message_type", 13),
                    where.eq("message_type", 7),
                    where.eq("message_type", 12),
                    where.eq("message_type", 5),
                    where.eq("message_type", 11));
            updateBuilder.setWhere(where);
            dbHelper.update(Message.class,updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存消息
     */
    public boolean saveMessage(Context context, Message message) {
        // Reports success only when AppDatabase.insert returns a positive value.
        return dbHelper.insert(Message.class,message) > 0;
    }
    /**
     * 保存消息
     */
    public boolean saveMessages(List<Message> messages) {
        // Inserts the list through dbHelper in a single call; a positive return value means
        // success.
        return dbHelper.insert(Message.class,messages) > 0;
    }

    /**
     * 修改消息的发送状态
     */
    public boolean updateSendState(Context context, String message_id, String sendState) {
        boolean success = false;
        try {
            // quoteSql doubles single quotes so each value stays inside its SQL literal. For
            // example, an id of a'b becomes 'a''b'. The result is whatever sqlExecSQL reports, or
            // false on an exception.
            success = AppDatabase.getInstance(context).sqlExecSQL("update message  set send_state='" + quoteSql(sendState) + "' where message_id='" + quoteSql(message_id) + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }


    /**
     * 标记消息为已读
     */
    public void markStaticRead(Context context, String message_id) {
        UpdateBuilder<Message, String> updateBuilder = dbHelper.getDao(Message.class).updateBuilder();
        try {
            // Writes is_read_static rather than is_read, so the unread counts in this class, which
            // test is_read, do not change.
            Where<Message, String> where = updateBuilder.updateColumnValue("is_read_static", 1).where();
            where.eq("message_id", message_id);
            updateBuilder.setWhere(where);
            dbHelper.update(Message.class,updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 对指定消息执行签到
     */
    public boolean markSigned(Context context,String messageId) {
        // Starts as true and turns false when the update reports zero or fewer rows, or when it
        // throws.
        boolean mark = true;
        UpdateBuilder<Message, String> updateBuilder = dbHelper.getDao(Message.class).updateBuilder();
        try {
            Where<Message, String> where = updateBuilder.updateColumnValue("is_sign", 1).where();
            where.eq("message_id", messageId);
            updateBuilder.setWhere(where);
            if (dbHelper.update(Message.class,updateBuilder) <= 0) mark = false;
        } catch (SQLException e) {
            e.printStackTrace();
            mark = false;
        }
        return mark;
    }

    /***
     * 删除发送状态为4的消息
     */
    public void deleteSentDrafts(Context context, String receiverId, String groupId) {
        try {
            String sql = "";
            // With no group, only state-4 rows sent by the current user to receiverId are deleted.
            // With a group, every state-4 row in that group is deleted, whoever sent it.
            if (TextUtils.isEmpty(groupId)) {
                sql = "delete from MESSAGE where group_id is null and sender_id='" + quoteSql(UserDbUtil.getCurrentUser(context).getUserId()) + "' and receiver_id='" + quoteSql(receiverId) + "' and send_state='4'";
            } else {
                sql = "delete  from MESSAGE where group_id='" + quoteSql(groupId) + "' and send_state='4'";
            }
            // Runs directly on the writable database. The method returns nothing, so callers
            // cannot tell whether any row was removed.
            AppDatabase.getInstance(context).getWritableDatabase().execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据联系人ID查询此人的消息列表集合,根据时间降序排序
     */
    public List<Message> queryConversation(Context context,String receiverId,String receiverType,int offset,int limit) {
        List<Message> messages = null;
        String userId = UserDbUtil.getCurrentUser(context).getUserId();
       QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
       try {
           Where<Message, String> andSegments = queryBuilder.where();
           // A receiverType of "2" selects a group by id. Any other value matches ungrouped rows
           // between the current user and receiverId in either direction.
           if (receiverType.equals("2")) {
               andSegments.eq("group_id", receiverId);
           } else {
               andSegments.and(andSegments.isNull("group_id"), andSegments.or(andSegments.eq("sender_id", userId).and().eq("receiver_id", receiverId), andSegments.eq("receiver_id", userId).and().eq("sender_id", receiverId)));
           }
           andSegments.and();
           // Excludes rows in send_state 4, the state that getPendingContent reads and
           // deleteSentDrafts removes, and then restricts the result to conversation types below
           // 5.
           andSegments.lt("send_state","4");
           andSegments.and();
           andSegments.lt("message_type", 5);
           queryBuilder.orderBy("created_at", false);
           queryBuilder.limit(limit);
           queryBuilder.offset(offset);
           // Pages are counted newest first. For example, offset 20 with limit 20 returns the 21st
           // to 40th most recent rows.
           messages = queryBuilder.query();
       } catch (SQLException e) {
           e.printStackTrace();
       }

        return messages;
    }

    /**
     * 查询发送状态为4的消息内容
     */
    public String getPendingContent(Context context,String receiverId,String otherId) {
        QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
        String userId = UserDbUtil.getCurrentUser(context).getUserId();
        try {
            Where<Message, String> where = queryBuilder.where();
            // A non-empty otherId is treated as a group id. Otherwise the lookup is limited to
            // ungrouped rows the current user sent to receiverId.
            if (!TextUtils.isEmpty(otherId)) {
                where.eq("group_id", otherId);
            } else {
                where.isNull("group_id");
                where.and();
                where.eq("sender_id", userId);
                where.and();
                where.eq("receiver_id", receiverId);
            }
            where.and();
            where.eq("send_state", "4");
            List<Message> messageDrafts = queryBuilder.query();
            if (messageDrafts != null && !messageDrafts.isEmpty()) {
                // The query has no ordering, so when several state-4 rows match, the content comes
                // from whichever row the database returns first. Null means no row matched or the
                // query failed.
                return messageDrafts.get(0).content;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /***
     * 查询指定发送人类型为7或18的消息
     */
    public List<Message> queryNoticesBySender(Context context, int noticeType, String senderId, int offset, int limit) {
        List<Message> messages = null;
        // Returns null without querying when MessageTypeHelper rejects noticeType. Otherwise it
        // returns type 7 and type 18 rows from senderId, newest first and paged.
        if (MessageTypeHelper.isWorkType(noticeType)) {
            QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
            try {
                Where<Message, String> where = queryBuilder.where();
                where.eq("sender_id", senderId);
                where.and();
                where.or(where.eq("message_type", 18), where.eq("message_type", 7));
                queryBuilder.orderBy("created_at", false);

                queryBuilder.limit(limit);
                queryBuilder.offset(offset);
                messages = queryBuilder.query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return messages;
    }

    /**
     * 查询发件箱
     */
    public List<Message> getSentMessages(Context context, int msgType, Integer limit, Integer offset) {
        List<Message> messages = null;
        QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
        Where<Message, String> andSegments = queryBuilder.where();
        String userId = UserDbUtil.getCurrentUser(context).getUserId();
        try {
            // Requires the current user as sender, is_come = 0, the exact msgType and message_type
            // > 5. A msgType of 5 or lower therefore always yields an empty list; msgType 6 can
            // return rows.
            andSegments.eq("sender_id", userId);
            andSegments.and();
            andSegments.eq("is_come", 0);
            andSegments.and();
            andSegments.eq("message_type", msgType);
            andSegments.and();
            andSegments.gt("message_type", 5);
            queryBuilder.orderBy("created_at", false);
            queryBuilder.limit(limit);
            queryBuilder.offset(offset);
            messages = queryBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messages;
    }


    /**
     * 标记指定通知类型已读
     */
    public void markNoticesRead(String senderId) {
        UpdateBuilder<Message, String> updateBuilder = dbHelper.getDao(Message.class).updateBuilder();
        try {
            // Sets is_read to 1 on type 7 and type 18 rows from the given sender only.
            Where<Message, String> where = updateBuilder.updateColumnValue("is_read", 1).where();
            where.eq("sender_id", senderId);
            where.and();
            where.or(where.eq("message_type", 7), where.eq("message_type", 18));
            updateBuilder.setWhere(where);
            dbHelper.update(Message.class,updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 按类型查询消息,按创建时间排序
     */
    public List<Message> queryByType(int type, boolean ascending) {
        List<Message> messages = null;
        QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
        try {
            Where<Message, String> where = queryBuilder.where();
            where.eq("message_type", type);
            // Returns every row of the type with no paging; ascending true gives oldest first. The
            // result is null on failure.
            queryBuilder.orderBy("created_at", ascending);
            messages = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * 标记指定联系人为已读
     */
    public boolean markThreadRead(Context context,String contactId, String chatType) {
        boolean mark = false;
        try {
            // A chatType of "2" marks a whole group as read. Otherwise every ungrouped row where
            // contactId is sender or receiver is marked read, without also checking the current
            // user.
            if (chatType.equals("2")) {
                mark = AppDatabase.getInstance(context).sqlExecSQL("update MESSAGE set is_read='1' where group_id='" + quoteSql(contactId) + "'");
            } else {
                mark = AppDatabase.getInstance(context).sqlExecSQL("update MESSAGE set is_read='1' where group_id is null and (sender_id='" + quoteSql(contactId) + "' or receiver_id='" + quoteSql(contactId) + "')");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mark;
    }

    /**
     * 查找指定ID的消息实体
     */
    public Message findMessage( String messageId,int msgType) {
        QueryBuilder<Message, String> queryBuilder = dbHelper.queryBuilder(Message.class);
        Message message = null;
        try {
            // Both message_id and message_type must match. AppDatabase.queryObject supplies the
            // single result, and null is returned on a SQLException.
            Where<Message, String> where = queryBuilder.where();
            where.eq("message_id", messageId);
            where.and();
            where.eq("message_type", msgType);
            message = AppDatabase.getInstance(UxinApplication.getContext()).queryObject(Message.class,queryBuilder);
            if (message != null) return message;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return message;
    }

    public long deleteByGroup(Context context, String groupId) {
        long successCode = -1;
        // An empty or null groupId skips the delete and returns -1. Otherwise the result of
        // dbHelper.delete is returned.
        if (!TextUtils.isEmpty(groupId)) {
            DeleteBuilder<Message, String> deleteBuilder = dbHelper.getDao(Message.class).deleteBuilder();
            try {
                deleteBuilder.where().eq("group_id", groupId);
                successCode = dbHelper.delete(Message.class,deleteBuilder);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return successCode;
    }


    /**
     * 删除会话消息
     */
    public int deleteMessage(Message message) {
        int successCode = 0;
        // Returns 0 for a null message or type 0, and -1 for any type the switch does not handle.
        if (message == null || message.message_type == 0) return 0;
        int type = message.message_type;
        successCode = -1;
        // Types 6, 7, 12, 13 and 18 all call deleteSystemMessages, which removes every row of
        // those five types, not only the given type. Types 5, 11 and 20 delete all rows of their
        // own type.
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                successCode = deleteConversation(message);
                break;
            case 5:
            case 11:
                successCode = deleteAllOfType(type);
                break;
            case 13:
                successCode = deleteSystemMessages();
                break;
            case 6:
                successCode = deleteSystemMessages();
                break;
            case 7:
                successCode = deleteSystemMessages();
                break;
            case 12:
                successCode = deleteSystemMessages();
                break;
            case 18:
                successCode = deleteSystemMessages();
                break;
            case 20:
                successCode = deleteAllOfType(type);
                break;
            default:
                break;
        }
        return successCode;
    }

    /**
     * 删除会话所有消息
     */
    private int deleteConversation(Message message) {
        int successCode = -1;
        // The message's sender_id is treated as one side of the pair, and its receiver_id as the
        // other.
        String me = message.sender_id;
        try {
            // When MessageTypeHelper does not accept the type, nothing is deleted and -1 is
            // returned.
            if (MessageTypeHelper.isGeneralType(message.message_type)) {
                DeleteBuilder<Message, String> deleteBuilder = dbHelper.getDao(Message.class).deleteBuilder();
                Where<Message, String> where = deleteBuilder.where();
                // A group message deletes conversation-type rows in that group. Otherwise rows
                // between the two ids are deleted in either direction, again limited by the
                // following message_type < 5 test.
                if (message.isGroupChat()) {
                    where.eq("group_id", message.group_id);
                } else {
                    where.or(where.eq("sender_id", me).and().eq("receiver_id", message.receiver_id),
                            where.eq("receiver_id", me).and().eq("sender_id", message.receiver_id));
                }
                where.and();//只删除互动类型消息
                where.lt("message_type", 5);
                successCode = dbHelper.delete(Message.class,deleteBuilder);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return successCode;
    }

    /**
     * 删除指定发送人类型为7或18的消息
     */
    private int deleteNoticesBySender(String senderId, int noticeType) {
        int successCode = -1;
        try {
            // Deletes type 7 and type 18 rows from senderId only when MessageTypeHelper accepts
            // noticeType; otherwise it returns -1.
            if (MessageTypeHelper.isWorkType(noticeType)) {
                DeleteBuilder<Message, String> deleteBuilder = dbHelper.getDao(Message.class).deleteBuilder();
                Where<Message, String> where = deleteBuilder.where();
                where.eq("sender_id", senderId);
                where.and();
                where.or(where.eq("message_type", 7), where.eq("message_type", 18));
                successCode = dbHelper.delete(Message.class, deleteBuilder);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return successCode;
    }

    public void deleteByIdAndSender(Context context, String messageId, String senderId) {
        DeleteBuilder<Message, String> deleteBuilder = dbHelper.getDao(Message.class).deleteBuilder();
        try {
            // A row is deleted only when both message_id and sender_id match.
            deleteBuilder.where().eq("message_id", messageId).and().eq("sender_id", senderId);
            dbHelper.delete(Message.class, deleteBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public long deleteByType(int messageType) {
        long successCode = -1;
        DeleteBuilder<Message, String> deleteBuilder = dbHelper.getDao(Message.class).deleteBuilder();
        try {
            // Deletes every row of the type. It returns -1 on a SQLException, otherwise the result
            // of dbHelper.delete.
            deleteBuilder.where().eq("message_type", messageType);
            successCode = dbHelper.delete(Message.class, deleteBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return successCode;
    }

    /**
     * 删除指定类型的消息实体
     */
    private int deleteAllOfType(int msgType) {
        // Uses the same filter as deleteByType, but catches any Exception and returns an int.
        int successCode = -1;
        try {
            DeleteBuilder<Message, String> deleteBuilder = dbHelper.getDao(Message.class).deleteBuilder();
            Where<Message, String> where = deleteBuilder.where();
            where.eq("message_type", msgType);
            successCode = dbHelper.delete(Message.class, deleteBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return successCode;
    }

    public boolean deleteMessageById(Context context, String messageId) {
        boolean successCode = false;
        try {
            DeleteBuilder<Message, String> deleteBuilder = dbHelper.getDao(Message.class).deleteBuilder();
            deleteBuilder.where().eq("message_id", messageId);
            // True only when dbHelper.delete reports at least one deleted row.
            if (dbHelper.delete(Message.class, deleteBuilder) > 0) {
                successCode = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return successCode;
    }

    /**
     * 删除指定集合中的消息实体
     */
    private int deleteSystemMessages() {
        int successCode = -1;
        try {
            DeleteBuilder<Message, String> deleteBuilder = dbHelper.getDao(Message.class).deleteBuilder();
            // Removes every row of types 6, 7, 12, 13 and 18 in one delete.
            Where<Message, String> where = deleteBuilder.where();
            where.or(where.eq("message_type", 6),
                    where.eq("message_type", 7),
                    where.eq("message_type", 12),
                    where.eq("message_type", 13),
                    where.eq("message_type", 18)
            );
            successCode = dbHelper.delete(Message.class, deleteBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return successCode;
    }

    /**
     * 删除指定消息的签到记录,删除成功返回1,否则返回0
     */
    private int deleteSignedItems(Context context, String messageId) {
        int deleted = 0;
        if (!TextUtils.isEmpty(messageId)) {
            // Reads the signed-list rows for this message id. The id is quoted the same way as in
            // the update and delete statements.
            String sql = "select message_id from homework_signed_list where message_id='" + quoteSql(messageId) + "' order by id desc";
            List<ArrayMap> results = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
            try {
                List<SignedItem> items = toSignedItems(results);
                if (items != null && items.size() > 0) {
                    for (SignedItem item : items) {
                        // Only the first matching item triggers the delete, because the delete
                        // removes every row with that id at once. The break then stops the loop,
                        // so the result is 1 rather than a row count.
                        if (item.message_id().equals(messageId)) {
                            sql = "delete from homework_signed_list where message_id='" + quoteSql(messageId) + "'";
                            AppDatabase.getInstance(context).sqlExecSQL(sql);
                            deleted = 1;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deleted;
    }

    private List<SignedItem> toSignedItems(List<ArrayMap> results) {
        List<SignedItem> signedItems = new ArrayList<>();
        try {
            // Each map's message_id value is cast to String. A non-string value throws a
            // ClassCastException, which is caught in deleteSignedItems.
            for (ArrayMap obj : results) {
                SignedItem item = new SignedItem();
                item.setMessageId((String) obj.get("message_id"));
                signedItems.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is logged here and rethrown, so deleteSignedItems sees the failure,
            // logs it again and returns 0.
            throw e;
        }
        return signedItems;
    }

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String quoteSql(String value) {
        // Doubles each single quote so the value stays inside a quoted SQL literal. For example,
        // it's becomes it''s; a null input returns null.
        return value == null ? null : value.replace("'", "''");
    }
}
