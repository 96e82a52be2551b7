/*
 * Stores, queries and updates MessageTheme rows through ORMLite query, update and delete builders
 * run against the AppDatabase singleton. Each theme row has a message_type and a message_id, and
 * may also carry a statu of Level.LEVEL_3. saveTheme writes LEVEL_3 rows as the single current
 * theme per type, or per message for type 9, while the paged listings leave LEVEL_3 rows out. The
 * paged listings attach comments and likes from ThemeCommentDao and ThemeLikeDao to each returned
 * row. The flag setters read a row, change one field and write the whole object back through
 * updateTheme. Nearly every method catches its exceptions and prints them, then returns a fallback
 * value: 0 or -1, null, false or an empty list, depending on the method.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.constant.Level;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.entity.LeaveStatus;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.ListUtils;
import com.ralnodor.hdketang.util.UserDbUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance reads the application context and the current user once, in its constructor;
 * several methods below create further instances of this class for their lookups and updates.
 */
public class MessageThemeDao {
    /**
     * Only exceedsHistoryLimit, trimOldThemes and purgeByType go through this field; every other
     * method calls AppDatabase.getInstance again on each use.
     */
    private AppDatabase dbHelper;
    /**
     * Used as the row limit by both paged listings. Their page argument is a raw row offset, so
     * the page after offset 20 starts at offset 30.
     */
    private int pageSize = 10;
    /**
     * Captured when the DAO is constructed. listVisibleThemes fetches the user again instead of
     * reading this field.
     */
    private User currentUser;

    /**
     * The user lookup runs on every construction, including each internal new MessageThemeDao()
     * below, so each instance holds the user as stored at the moment it was created.
     */
    public MessageThemeDao() {
        dbHelper = AppDatabase.getInstance(UxinApplication.getContext());
        currentUser = UserDbUtil.getCurrentUser(UxinApplication.getContext());
    }

    /**
     * 通过类型查询未阅读消息
     */
    public long countUnreadByType(Integer type) {
        // Counts rows with is_read 0 for one message_type. A SQLException is printed and the count
        // stays 0, so a failed query looks the same as having no unread items.
        long total = 0;
        QueryBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).queryBuilder(MessageTheme.class);
        try {
            builder.where().eq("is_read", 0).and().eq("message_type", type);
            total = builder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return total;
    }

    /**
     * 通过类型和消息Id查询未阅读消息
     */
    public long countUnreadByTypeAndMessage(Integer type, String messageId) {
        long total = 0;
        QueryBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).queryBuilder(MessageTheme.class);
        try {
            // Adds a message_id condition to the unread count; failure again yields 0.
            builder.where().eq("is_read", 0).and().eq("message_type", type).and().eq("message_id", messageId);
            total = builder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return total;
    }

    /**
     * 通过类型和消息Id统计数量
     */
    public long countByTypeAndMessage(Integer type, String messageId) {
        long total = 0;
        QueryBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).queryBuilder(MessageTheme.class);
        try {
            // is_read is not checked, so this counts every row of the type for the message, read
            // or unread.
            builder.where().eq("message_type", type).and().eq("message_id", messageId);
            total = builder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return total;
    }

    /**
     * 通过消息Id统计指定批阅状态的数量
     */
    public long countMarkedByMessage(String messageId, Integer isMarking) {
        // Starts at -1 so that a failed query can be told apart from a real count of zero; callers
        // must treat a negative result as an error.
        long c = -1;
        QueryBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).queryBuilder(MessageTheme.class);
        try {
            Where<MessageTheme, String> where = builder.where();
            where.eq("message_id", messageId);
            where.and();
            where.eq("is_marking", isMarking);

            c = builder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return c;
    }

    /**
     * 通过消息Id统计指定批阅状态的数量（分组）
     */
    public long countMarkedBySubmitters(String messageId, Integer isMarking, List submitters) {
        // Uses the same -1 sentinel on failure as countMarkedByMessage.
        long c = -1;
        QueryBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).queryBuilder(MessageTheme.class);
        try {
            Where<MessageTheme, String> where = builder.where();
            where.eq("message_id", messageId);
            // An empty submitter list removes the submitter condition altogether. The count then
            // covers every submitter of the message rather than coming out as 0.
            if (submitters.size() > 0) {
                where.and();
                where.in("submitter_id", submitters);
            }
            where.and();
            where.eq("is_marking", isMarking);

            c = builder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return c;
    }

    /**
     * 通过消息Id和分类获取当前发布的主题
     */
    public MessageTheme findThemeByTypeAndMessage(int messageType, String messageId) {
        // Matches only the LEVEL_3 row, which is the status saveTheme writes and the paged
        // listings exclude. Returns null when nothing matches or when the query throws.
        MessageTheme theme = null;
        try {
            QueryBuilder builder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);
            Where<MessageTheme, String> where = builder.where();
            where.eq("message_type", messageType);
            where.and();
            where.eq("message_id", messageId);
            where.and();
            where.eq("statu", Level.LEVEL_3);
            // No ordering is set on this query, so if several LEVEL_3 rows match, the query does
            // not decide which one queryObject returns.
            theme = AppDatabase.getInstance(UxinApplication.getContext()).queryObject(MessageTheme.class, builder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return theme;
    }

    /**
     * 通过ThemeId获取MessageId
     */
    public String getMessageIdById(String id) {
        // Returns the empty string, never null, for an unknown id. An empty result therefore
        // cannot be told apart from a theme whose message_id is empty.
        MessageTheme theme = getThemeById(id);
        return theme != null ? theme.message_id : "";
    }

    /**
     * 通过类型分页查询消息
     *
     * @param page 起始偏移
     * @param type 消息类型
     */
    public List<MessageTheme> listThemesByTypePaged(int page, int type) {
        // The list starts empty and is returned on every path, so callers never get null. Rows
        // added before an exception are kept.
        List<MessageTheme> themeList = new ArrayList<>();
        try {
            QueryBuilder builder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);
            Where<MessageTheme, String> where = builder.where();
            where.eq("message_type", type);
            where.and();
            where.ne("statu", Level.LEVEL_3);
            builder.orderBy("create_at", false);
            // page is a row offset, newest create_at first. With pageSize 10, page 0 yields rows
            // 1-10, and page 20 skips the newest 20 rows and yields rows 21-30.
            builder.offset((long) (page));
            builder.limit((long) (pageSize));
            List<MessageTheme> temelist = AppDatabase.getInstance(UxinApplication.getContext()).queryList(MessageTheme.class, builder);
            for (MessageTheme theme : temelist) {
                // Comments and likes are loaded with two DAO calls per row, which is twenty extra
                // calls for a full page.
                ThemeCommentDao ds = new ThemeCommentDao();
                theme.commentList = ds.queryByTheme(theme.id);
                ThemeLikeDao ls = new ThemeLikeDao();
                theme.likeList = ls.listLikesWithName(theme.id);
                themeList.add(theme);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return themeList;
    }

    /**
     * 通过消息Id分页查询当前权限的消息
     *
     * @param messageId   消息Id
     * @param currentPage 起始偏移
     */
    public List<MessageTheme> listVisibleThemes(String messageId, int currentPage, String session) {
        List<MessageTheme> themeList = new ArrayList<>();
        try {
            Context context = UxinApplication.getContext();
            QueryBuilder builder = AppDatabase.getInstance(context).getQueryBuilder(MessageTheme.class);
            Where<MessageTheme, String> where = builder.where();
            // The user is read at call time, so the visibility filter follows whoever is stored
            // now, not the user captured in the currentUser field.
            User user = UserDbUtil.getCurrentUser(context);//获取当前用户
            // Teachers see every non-LEVEL_3 entry of the message. Other users see only entries
            // that are excellent or whose sender is among the ids returned by
            // FriendDao.getAllRelatedUserIds.
            if (user.isTeacher()) {
                where.eq("message_id", messageId);
                where.and();
                where.ne("statu", Level.LEVEL_3);
                // The group filter applies only when DateUtil2.toLong turns session into a
                // positive value. Otherwise teachers get entries from all submitters.
                if (DateUtil2.toLong(session) > 0) {
                    where.and();
                    where.in("submitter_id", new FriendDao().getUserIdsByGroupIds(UxinApplication.getContext(), session));
                }
                builder.orderBy("create_at", false);
            } else {
                where.or(where.eq("message_id", messageId).and().ne("statu", Level.LEVEL_3).and().eq("is_excellent", 1), where.eq("message_id", messageId).and().ne("statu", Level.LEVEL_3).and().in("sender_id", new FriendDao().getAllRelatedUserIds(UxinApplication.getContext(), user)));
                builder.orderBy("create_at", false);
            }
            // Offset and limit are applied in SQL before the sender-name filter below, so the
            // filter works on at most pageSize rows.
            builder.offset((long) (currentPage));
            builder.limit((long) (pageSize));

            AppDatabase db = AppDatabase.getInstance(UxinApplication.getContext());

            List<MessageTheme> temelist = db.queryList(MessageTheme.class, builder);
            // The reorder runs on the raw page before filtering, so the entry moved to the top
            // keeps first place unless its sender is dropped below.
            moveMarkedThemeToTop(messageId, user, db, temelist);

            for (MessageTheme theme : temelist) {
                String sender = theme.sender_id;
                String senderName = new FriendDao().getRealNameById(context, sender);

                // Entries whose sender has no real name from FriendDao are skipped after paging. A
                // page can therefore hold fewer than pageSize items while later offsets still have
                // rows, so a short page does not mark the end.
                if (TextUtils.isEmpty(senderName)) {
                    continue;
                }

                ThemeCommentDao ds = new ThemeCommentDao();
                theme.commentList = ds.queryByTheme(theme.id);
                ThemeLikeDao ls = new ThemeLikeDao();
                theme.likeList = ls.listLikesWithName(theme.id);
                themeList.add(theme);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return themeList;
    }

    /**
     * 将指定发送者的第一条回复置顶
     */
    private void moveMarkedThemeToTop(String messageId, User currentUser, AppDatabase database, List<MessageTheme> dataList) {
        try {
            // Does nothing when ListUtils reports the page as empty.
            if (!ListUtils.isNotEmpty(dataList)) return;
            // Teachers keep the create_at order unchanged; only other users get an entry moved to
            // the top.
            if (!currentUser.isTeacher()) {
                new FriendDao().getAllRelatedUserIds(UxinApplication.getContext(), currentUser);
                // Repeats the related-sender clause of listVisibleThemes, without the excellent
                // alternative and without any ordering, and takes a single row.
                QueryBuilder builder = database.queryBuilder(MessageTheme.class);
                Where<MessageTheme, String> w2 = builder.where();
                w2.eq("message_id", messageId);
                w2.and().ne("statu", Level.LEVEL_3);
                w2.and().in("sender_id", new FriendDao().getAllRelatedUserIds(UxinApplication.getContext(), currentUser));
                builder.limit((long) 1);

                MessageTheme theme = database.queryObject(MessageTheme.class, builder);
                // The row is moved only when it is already on the current page. List.contains and
                // remove use MessageTheme.equals, so whether it matches depends on what that
                // method compares.
                if (theme != null && dataList.contains(theme)) {
                    dataList.remove(theme);
                    dataList.add(0, theme);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 标识已阅状态
     *
     * @param type 消息类型
     */
    public void markReadByType(int type) {
        UpdateBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).getDao(MessageTheme.class).updateBuilder();
        try {
            // Sets is_read to 1 for every theme of the type and then passes the same type to
            // MessageDao.markReadByType. A SQLException in the first step skips the MessageDao
            // call.
            Where<MessageTheme, String> where = builder.updateColumnValue("is_read", 1).where();
            where.eq("message_type", type);
            builder.setWhere(where);
            AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, builder);
            MessageDao messageDao = new MessageDao();
            messageDao.markReadByType(UxinApplication.getContext(), type);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新未读状态
     *
     * @param type 读状态
     */
    public void updateReadStatus(String[] id, int type) {
        // Despite its name, type here is the value written into is_read for each listed id, such
        // as 0 or 1.
        UpdateBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).getDao(MessageTheme.class).updateBuilder();
        try {
            Where<MessageTheme, String> where = builder.updateColumnValue("is_read", type).where();
            where.in("id", (Object[]) id);
            builder.setWhere(where);
            AppDatabase.getInstance(UxinApplication.getContext()).update(MessageTheme.class, builder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 批量保存消息
     */
    public boolean saveMessages(List<Message> messages) {
        // Succeeds only when AppDatabase.insert reports a positive row count; any exception yields
        // false.
        boolean successful = false;
        try {
            List<MessageTheme> themes = convertToThemes(messages);
            int result = AppDatabase.getInstance(UxinApplication.getContext()).insert(MessageTheme.class, themes);
            if (result > 0) {
                successful = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return successful;
    }

    /**
     * 保存主题
     */
    public boolean saveTheme(MessageTheme theme) {
        boolean successful = false;
        try {
            //类型9按消息Id删除旧数据，其余按类型删除
            if (theme.message_type == 9) {
                deleteByTypeAndMessage(theme.message_type, theme.message_id);
            } else {
                deleteByType(theme.message_type);
            }
            // The delete above has already run before this insert, so if the insert fails, the
            // previous current theme is gone. statu is also set on the caller's object whether or
            // not the insert succeeds.
            theme.statu = Level.LEVEL_3;
            int result = AppDatabase.getInstance(UxinApplication.getContext()).insert(MessageTheme.class, theme);
            if (result > 0) {
                successful = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return successful;
    }

    /**
     * 将返回的消息转为主题（尚未实现，始终返回null）
     */
    private List<MessageTheme> convertToThemes(List<Message> messages) {
        try {
            for (Message message : messages) {
                new MessageTheme();
                message.getContent();
                System.out.println("此处需根据发送消息的类型解析成 MessageTheme");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 更新主题
     */
    public boolean updateTheme(MessageTheme theme) {
        boolean successful = false;
        try {
            // Returns true only when AppDatabase.update reports at least one changed row; any
            // exception yields false.
            int result = AppDatabase.getInstance(UxinApplication.getContext()).update(MessageTheme.class, theme);
            if (result > 0) {
                successful = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return successful;
    }

    /**
     * 设置请假状态，状态为3时标记为已发布
     */
    public boolean updateLeaveStatus(String id, int status) {
        try {
            AppDatabase db = AppDatabase.getInstance(UxinApplication.getContext());
            UpdateBuilder<MessageTheme, String> builder = db.getDao(MessageTheme.class).updateBuilder();
            try {
                StatementBuilder statementBuilder = null;
                // Status 3 writes is_release = 1 and leaves leave_status untouched. Any other
                // value is written into leave_status as given, so status 2 stores leave_status 2.
                if (3 == status) {
                    statementBuilder = builder.updateColumnValue("is_release", 1);
                } else {
                    statementBuilder = builder.updateColumnValue("leave_status", status);
                }

                // updateColumnValue returns the same UpdateBuilder, so this where() and the
                // setWhere below act on a single builder.
                Where<MessageTheme, String> where = statementBuilder.where();
                where.eq("id", id);

                builder.setWhere(where);

                int result = db.update(MessageTheme.class, builder);
                return result > 0 ? true : false;

            } catch (SQLException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 设（取消）精华
     * @param id 回复id
     */
    public boolean markExcellent(String id){
        try {
            MessageThemeDao themeDao = new MessageThemeDao();
            MessageTheme theme = themeDao.getThemeById(id);
            // A missing theme ends in a caught exception and nothing is written. The other three
            // flag setters return false in every case, so their result does not tell whether the
            // flag was saved.
            theme.is_excellent = 1;
            // Returns the result of updateTheme, so true means at least one row changed.
            return themeDao.updateTheme(theme);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Setting is_excellent back to 0 takes the entry out of the excellent clause that non-teachers
     * see in listVisibleThemes.
     */
    public boolean unmarkExcellent(String id){
        try {
            MessageThemeDao themeDao = new MessageThemeDao();
            MessageTheme theme = themeDao.getThemeById(id);
            theme.is_excellent = 0;
            themeDao.updateTheme(theme);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设（取消）小红花
     */
    public boolean markRedFlower(String id){
        // Sets is_red_flower on the fetched row and saves the whole object through updateTheme;
        // the update result is discarded.
        try {
            MessageThemeDao themeDao = new MessageThemeDao();
            MessageTheme theme = themeDao.getThemeById(id);
            theme.is_red_flower = 1;
            themeDao.updateTheme(theme);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resets is_red_flower to 0 through the same read-modify-write path as markRedFlower.
     */
    public boolean unmarkRedFlower(String id){
        try {
            MessageThemeDao themeDao = new MessageThemeDao();
            MessageTheme theme = themeDao.getThemeById(id);
            theme.is_red_flower = 0;
            themeDao.updateTheme(theme);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 批阅
     * @param messageId 主题id
     */
    public boolean markMarking(String messageId){
        // Passes a null type, so only the local is_marking flag is set and no HwContentRepository
        // call is made.
        return markMarkedAndNotify(messageId, null);
    }

    /**
     * 提交批改，获取批改结果（刷新）
     */
    public boolean refreshMarking(String messageId){
        // hwdao.markCorrect runs first. If it throws, no local row is changed; if it succeeds,
        // every theme with this message_id gets is_marking 1. The result is false on every path.
        try {
            MessageThemeDao themeDao = new MessageThemeDao();
            HwContentRepository hwdao = new HwContentRepository();
            hwdao.markCorrect(messageId);
            // listByMessageId returns null when its query fails; iterating it then throws, and the
            // catch below ends the method.
            List<MessageTheme> accountMessages = listByMessageId(messageId);
            for (MessageTheme theme : accountMessages) {
                theme.is_marking = 1;
                themeDao.updateTheme(theme);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 本地标记批改
     * @param messageId 主题id
     */
    public boolean markMarkedAndNotify(String messageId, String messageType) {
        try {
            MessageThemeDao themeDao = new MessageThemeDao();
            // The argument is looked up as a theme id, not as a message_id. An unknown id skips
            // the local update, but the HwContentRepository step below still runs.
            MessageTheme theme = themeDao.getThemeById(messageId);
            if (theme != null) {
                theme.is_marking = 1;
                themeDao.updateTheme(theme);
            }

            // The HwContentRepository call runs only for a non-empty messageType; null or an empty
            // string skips it.
            if (!TextUtils.isEmpty(messageType)) {
                HwContentRepository hwdao = new HwContentRepository();
                hwdao.markCorrectSimple(messageType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Delegates unchanged to markAllMarkingByMessage.
     */
    public boolean markAllMarking(String messageId) {
        return markAllMarkingByMessage(messageId);
    }

    /**
     * 批阅完成
     */
    public boolean markAllMarkingByMessage(String accountId) {
        try {
            MessageThemeDao themeDao = new MessageThemeDao();
            // accountId is used as a message_id here. Rows are updated one at a time, so an
            // exception partway through leaves the earlier rows marked and skips
            // markCorrectSimple.
            List<MessageTheme> accountMessages = listByMessageId(accountId);
            for (MessageTheme theme : accountMessages) {
                theme.is_marking = 1;
                themeDao.updateTheme(theme);
            }

            HwContentRepository hwdao = new HwContentRepository();
            hwdao.markCorrectSimple(accountId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 通过MessageId统计该消息已被批阅的数量
     *
     * @param messageId 消息Id
     */
    public long countMarkingByMessage(String messageId) {
        // Runs the same query as countMarkedByMessage with is_marking fixed at 1, but returns 0
        // instead of -1 when the query fails.
        long t = 0;
        QueryBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).queryBuilder(MessageTheme.class);
        try {
            Where<MessageTheme, String> where = builder.where();
            where.eq("message_id", messageId);
            where.and();
            where.eq("is_marking", 1);

            t = builder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return t;
    }

    /**
     * 通过Id修改读状态
     *
     * @param messageId 消息Id
     */
    public void markReadByMessage(String messageId) {
        UpdateBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).getDao(MessageTheme.class).updateBuilder();
        try {
            // Sets is_read to 1 on every theme that shares this message_id, whatever its statu.
            Where<MessageTheme, String> where = builder.updateColumnValue("is_read", 1).where();
            where.eq("message_id", messageId);
            builder.setWhere(where);
            AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, builder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an unknown id or on any exception. Most flag setters and syncReadStatus
     * dereference this result directly.
     */
    public MessageTheme getThemeById(String id) {
        MessageTheme theme = null;
        try {
            QueryBuilder builder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);
            Where<MessageTheme, String> where = builder.where();
            where.eq("id", id);
            theme = AppDatabase.getInstance(UxinApplication.getContext()).queryObject(MessageTheme.class, builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return theme;
    }


    /**
     * 通过类型查询
     *
     * @param type 消息类型
     */
    public MessageTheme findFirstByType(int type) {
        MessageTheme theme = null;
        try {

            // Uses the same LEVEL_3 filter as findThemeByTypeAndMessage but across all message
            // ids. saveTheme keeps one such row per type, except type 9, which keeps one per
            // message, so for type 9 any of them can come back.
            QueryBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);
            Where<MessageTheme, String> where = builder.where();
            where.eq("message_type", type);
            where.and();
            where.eq("statu", Level.LEVEL_3);
            theme = AppDatabase.getInstance(UxinApplication.getContext()).queryObject(MessageTheme.class, builder);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return theme;
    }

    /**
     * 通过Id查询主题
     */
    public MessageTheme findThemeById(String id) {
        // Same query and null-on-failure behaviour as getThemeById.
        MessageTheme theme = null;
        try {
            QueryBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);

            Where<MessageTheme, String> where = builder.where();
            where.eq("id", id);

            theme = AppDatabase.getInstance(UxinApplication.getContext()).queryObject(MessageTheme.class, builder);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return theme;
    }

    /**
     * 通过发送者Id获取消息
     *
     * @param senderIds 发送者Id
     */
    public List<MessageTheme> findThemesBySenders(List senderIds) {
        // Returns null rather than an empty list when the query fails.
        List<MessageTheme> themes = null;
        try {
            QueryBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);
            Where<MessageTheme, String> where = builder.where();
            where.in("sender_id", senderIds);
            themes = AppDatabase.getInstance(UxinApplication.getContext()).queryList(MessageTheme.class, builder);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return themes;
    }

    /**
     * 批量应用请假状态
     */
    public boolean applyLeaveStatuses(List<LeaveStatus> statuses) {
        boolean ret = false;
        try {
            new MessageThemeDao();

            // Only the last status's result is returned, so an earlier failure is hidden by a
            // later success. An empty list returns false.
            for (LeaveStatus status : statuses) {
                ret = setThemeLeaveStatus(status.message_id, status.status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 设置主题请假状态
     */
    public boolean setThemeLeaveStatus(String id, int status) {
        boolean ret;
        try {
            // ret means no exception occurred, not that a row changed, because the result of
            // updateTheme is ignored. An unknown id makes getThemeById return null, the field
            // write throws, and the method returns false.
            ret = true;
            MessageTheme theme = getThemeById(id);

            // Mirrors updateLeaveStatus: status 3 sets only is_release, and any other value goes
            // into leave_status.
            if (3 == status) {
                theme.is_release = 1;
            } else {
                theme.leave_status = status;
            }

            updateTheme(theme);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Filters on message_id alone, so it may return the LEVEL_3 current theme or any other row of
     * that message.
     */
    public MessageTheme findThemeByMessageId(String messageId) {
        MessageTheme theme = null;
        try {
            QueryBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);

            Where<MessageTheme, String> where = builder.where();
            where.eq("message_id", messageId);

            theme = AppDatabase.getInstance(UxinApplication.getContext()).queryObject(MessageTheme.class, builder);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return theme;
    }

    /**
     * Deletes only the LEVEL_3 rows of the type; other rows of the type remain. purgeByType
     * removes them all.
     */
    public boolean deleteByType(int type) {
        boolean ret = false;
        try {
            DeleteBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).getDao(MessageTheme.class).deleteBuilder();

            Where<MessageTheme, String> where = builder.where();
            where.eq("statu", Level.LEVEL_3);
            where.and();
            where.eq("message_type", type);
            int result = AppDatabase.getInstance(UxinApplication.getContext()).delete(MessageTheme.class, builder);
            if (result > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 通过类型和消息Id删除
     *
     * @param type      类型
     * @param messageId 消息Id
     */
    public boolean deleteByTypeAndMessage(int type, String messageId) {
        // Narrows the LEVEL_3 delete to one message, which is the path saveTheme takes for type 9.
        boolean ret = false;
        try {
            DeleteBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).getDao(MessageTheme.class).deleteBuilder();

            Where<MessageTheme, String> where = builder.where();
            where.eq("statu", Level.LEVEL_3);
            where.and();
            where.eq("message_id", messageId);
            where.and();
            where.eq("message_type", type);

            int result = AppDatabase.getInstance(UxinApplication.getContext()).delete(MessageTheme.class, builder);
            if (result > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 通过MessageId获取ThemeId；没有对应主题时返回空串
     */
    public String getThemeId(String messageId) {
        // Because findThemeByMessageId ignores statu, the id returned may belong to any row of the
        // message.
        MessageTheme theme = findThemeByMessageId(messageId);
        return theme != null ? theme.id : "";
    }

    /**
     * 删除某条消息的全部主题。Returns true when at least one row was deleted.
     */
    public boolean deleteByMessageId(String messageId) {
        boolean ret = false;
        try {
            DeleteBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).getDao(MessageTheme.class).deleteBuilder();
            // SelectArg binds messageId as a statement parameter instead of placing its text in
            // the SQL. Rows of every statu are removed, not only LEVEL_3.
            builder.where().eq(MessageTheme.MESSAGE_ID, new com.j256.ormlite.stmt.SelectArg(messageId));
            ret = AppDatabase.getInstance(UxinApplication.getContext()).delete(MessageTheme.class, builder) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean deleteThemeById(String id) {
        boolean ret = false;
        try {
            DeleteBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).getDao(MessageTheme.class).deleteBuilder();

            // Comments and likes are deleted before the theme row. If the row delete matches
            // nothing or throws, those children are already gone and the method returns false.
            Where<MessageTheme, String> where = builder.where();
            where.eq("id", id);
            ThemeCommentDao tdo = new ThemeCommentDao();
            tdo.deleteByTheme(id);

            ThemeLikeDao tdlo = new ThemeLikeDao();
            tdlo.deleteLikesByTheme(id);

            int result = AppDatabase.getInstance(UxinApplication.getContext()).delete(MessageTheme.class, builder);
            if (result > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 提交主题列表
     */
    public boolean submitThemes(List<MessageTheme> list) {
        boolean ret = false;
        try {
            // An empty list returns true without touching the database. A null list throws inside
            // the try and yields false.
            if (list.size() <= 0) {
                return true;
            }

            // Unlike submitTheme, this does not set is_submit; rows are written with whatever
            // flags they already carry.
            int result = AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(MessageTheme.class, list);
            if (result > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 提交主题
     */
    public boolean submitTheme(MessageTheme theme) {
        boolean ret = false;
        try {
            // is_submit is set on the caller's object before the write, so it stays 1 even when
            // insertOrUpdate fails.
            theme.is_submit = 1;

            int result = AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(MessageTheme.class, theme);
            if (result > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 通过消息Id列表
     *
     * @param messageId 消息Id
     */
    public List<MessageTheme> listByMessageId(String messageId) {
        // Returns null when the query fails. refreshMarking and markAllMarkingByMessage iterate
        // the result without checking it.
        List<MessageTheme> list = null;
        try {
            QueryBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);

            Where<MessageTheme, String> where = builder.where();
            where.eq("message_id", messageId);

            list = AppDatabase.getInstance(UxinApplication.getContext()).queryList(MessageTheme.class, builder);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 同步返回的阅读状态
     *
     * @param list 返回数据
     */
    public boolean syncReadStatus(List<HWContentStatus.HwMsgsEntity> list) {
        boolean ret = true;
        try {
            // ret is combined across updates with &=. Entries with an empty message_id and ids
            // with no matching theme are skipped and do not change the result.
            for (HWContentStatus.HwMsgsEntity status : list) {
                if (TextUtils.isEmpty(status.message_id))
                    continue;

                // status.message_id is looked up as a theme id, not matched against the message_id
                // column.
                MessageTheme theme = getThemeById(status.message_id);
                if (theme != null) {
                    int readNum = status.read_num;
                    int totalNum = theme.getTotal_num();
                    //已读人数等于总人数时标记为全部已读
                    if (totalNum > 0 && totalNum == readNum) {
                        theme.is_all_post_read = 1;
                    }

                    // read_num is copied into no_read_num unchanged.
                    theme.no_read_num = readNum;
                    // is_marking arrives as a string and is compared with "1". A match sets
                    // is_post_read; no other value clears it.
                    if ("1".equals(status.is_marking)) {
                        theme.is_post_read = 1;//设置已读
                    }

                    ret &= updateTheme(theme);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * 标记主题已阅并更新父Id
     */
    public boolean markPostRead(MessageTheme postTheme) {
        try {
            AppDatabase db = AppDatabase.getInstance(UxinApplication.getContext());
            UpdateBuilder<MessageTheme, String> builder = db.getDao(MessageTheme.class).updateBuilder();

            try {
                // Both is_post_read and parent_id go into one UPDATE on the same builder, so the
                // two columns change together for the row with postTheme.id.
                StatementBuilder statementBuilder = builder.updateColumnValue("is_post_read", 1);
                builder.updateColumnValue("parent_id", postTheme.parent_id);

                Where<MessageTheme, String> where = statementBuilder.where();
                where.eq("id", postTheme.id);

                builder.setWhere(where);
                int result = db.update(MessageTheme.class, builder);
                return result > 0;

            } catch (SQLException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 是否超过历史记录
     */
    public boolean exceedsHistoryLimit(int messageType) {
        boolean ret = true;
        // Starts as true, so a SQLException reports the limit as exceeded and trimIfExceeded then
        // attempts a trim.
        QueryBuilder<MessageTheme, String> builder = dbHelper.queryBuilder(MessageTheme.class);
        try {
            Where<MessageTheme, String> where = builder.where();
            where.eq("message_type", messageType);
            long count = builder.countOf();
            // The count covers every statu of the type: 50 rows gives false, and 51 gives true.
            if (count <= 50L) {
                ret = false;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 消除历史记录
     */
    public void trimOldThemes(int messageType) {
        try {
            QueryBuilder<MessageTheme, String> builder = dbHelper.queryBuilder(MessageTheme.class);
            Where<MessageTheme, String> where = builder.where();
            where.eq("message_type", messageType);
            // Subquery that selects the create_at values of the 50 newest rows of this type.
            builder.selectColumns("create_at").limit(50L).orderBy("create_at", false);

            DeleteBuilder<MessageTheme, String> deleteBuilder = dbHelper.getDao(MessageTheme.class).deleteBuilder();
            Where<MessageTheme, String> dw = deleteBuilder.where();
            // Deletes rows of this type whose create_at is not among those 50 values. Rows sharing
            // a create_at with a kept row survive, so more than 50 can remain, and an older
            // LEVEL_3 current theme is not exempt.
            dw.notIn("create_at", builder).and().eq("message_type", messageType);

            dbHelper.delete(MessageTheme.class, deleteBuilder);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 超过最大保留份数时删除历史记录
     *
     * @return 是否执行了删除
     */
    public boolean trimIfExceeded(int messageType) {
        boolean ret;
        // The count and the delete are separate statements. The method returns true whenever a
        // trim was attempted, even if trimOldThemes hit an error and deleted nothing.
        if (exceedsHistoryLimit(messageType)) {
            trimOldThemes(messageType);
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * 清除某一分类下的数据
     *
     * @param type 消息类型
     */
    public void purgeByType(int type) {
        try {
            DeleteBuilder<MessageTheme, String> deleteBuilder = dbHelper.getDao(MessageTheme.class).deleteBuilder();
            Where<MessageTheme, String> dw = deleteBuilder.where();
            // Removes every row of the type regardless of statu, including the LEVEL_3 current
            // theme that deleteByType alone would target.
            dw.eq("message_type", type);

            dbHelper.delete(MessageTheme.class, deleteBuilder);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
