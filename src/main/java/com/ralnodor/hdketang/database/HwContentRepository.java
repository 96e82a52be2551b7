/*
 * Stores homework content rows (HWContent) through ORMLite and the AppDatabase singleton, covering
 * inserts, lookups, paged lists, read, submit and correction flags, and pruning by type. Rows
 * whose statu equals Level.LEVEL_3 act as drafts: each draft insert first deletes every existing
 * draft, and the list and id queries leave drafts out. Most flag changes load a row with
 * getByMessageId, change fields and write it back with update; the rest are bulk UpdateBuilder
 * statements filtered by type, batch or message id. A static map links deleteContent to a later
 * saveThemes for the same message_id, so a deleted row's body can outlive its delete. Almost every
 * method catches its exception, prints it and returns false, null, 0 or an empty string instead of
 * throwing.
 */
package com.ralnodor.hdketang.database;

import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.homework2.CommaListCounter;
import com.ralnodor.hdketang.constant.Level;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.utils.DateUtil;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.StringUtil;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class HwContentRepository {
    /**
     * Row limit for each paged query (listByType, queryPendingPage, queryPageByCorrect,
     * queryUncorrectedPage), so getPendingIds and the other id helpers return at most 10 ids.
     */
    private int pageSize = 10;
    /**
     * Captured once here; the count, prune and deleteContent paths use this reference, while most
     * other methods fetch AppDatabase.getInstance again.
     */
    private AppDatabase dbHelper;
    private User currentUser;

    /**
     * Both lookups use the application context, so an instance can be created anywhere without
     * passing a Context in.
     */
    public HwContentRepository() {
        dbHelper = AppDatabase.getInstance(UxinApplication.getContext());
        currentUser = UserDbUtil.getCurrentUser(UxinApplication.getContext());
    }

    /**
     * Serialises the attachment list and the selected-info object into their JSON columns before
     * the insert, because only those string columns are persisted. Any existing draft is deleted
     * first. Returns true only when the insert reports a positive count; an exception yields
     * false.
     */
    public boolean insertWithJson(HWContent bean) {
        boolean flag = false;
        try {
            deleteDrafts();
            bean.attach_json = GsonUtil.toJson(bean.getAttach_list());
            bean.send_info_json = GsonUtil.toJson(bean.getSelect_info());
            long res = AppDatabase.getInstance(UxinApplication.getContext()).insert(HWContent.class, bean);
            if (res > 0) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * An empty list returns true without touching the database; a null list throws inside the try
     * and yields false. Returns true only when insertOrUpdate reports a positive count.
     */
    public boolean saveOrUpdateList(final List<HWContent> list) {
        boolean flag = true;
        try {
            if (list.size() <= 0) return true;
            long res = AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(HWContent.class, list);
            if (res > 0) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Looks up the draft of one message type: the filter needs both the type and the draft status,
     * so sent rows of that type never match. Returns null when nothing matches or the query fails.
     */
    public HWContent getByType(int messageType) {
        HWContent obj = null;
        try {
            QueryBuilder<HWContent, Integer> qb =
                    AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            qb.where().eq("message_type", messageType).and().eq("statu", Level.LEVEL_3);
            obj = AppDatabase.getInstance(UxinApplication.getContext()).queryObject(HWContent.class, qb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Finds a row by batch_id; the result is whatever queryObject yields for that filter, or null
     * on failure.
     */
    public HWContent getByBatchId(String id) {
        HWContent obj = null;
        try {
            QueryBuilder<HWContent, Integer> qb =
                    AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            qb.where().eq("batch_id", id);
            obj = AppDatabase.getInstance(UxinApplication.getContext()).queryObject(HWContent.class, qb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;

    }

    /**
     * Removes every draft row of every type. Returns true only when at least one row was deleted,
     * so false can also mean that no draft existed.
     */
    public boolean deleteDrafts() {
        boolean flag = false;
        try {
            DeleteBuilder<HWContent, Integer> db =
                    AppDatabase.getInstance(UxinApplication.getContext()).getDao(HWContent.class).deleteBuilder();
            Where<HWContent, Integer> where = db.where();
            where.eq("statu", Level.LEVEL_3);
            long res = AppDatabase.getInstance(UxinApplication.getContext()).delete(HWContent.class, db);
            if (res>0) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * The draft status is set before the insert, and the older drafts are removed first, so the
     * new row replaces any earlier draft of any type.
     */
    public boolean insertDraft(HWContent bean) {
        boolean flag = false;
        try {
            bean.statu = Level.LEVEL_3;
            deleteDrafts();
            long res = AppDatabase.getInstance(UxinApplication.getContext()).insert(HWContent.class, bean);
            if (res>0) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Same flow as saveOrUpdateList: empty input gives true, a positive insertOrUpdate count gives
     * true, and zero or an exception gives false.
     */
    public boolean upsertList(final List<HWContent> list) {
        boolean flag = true;
        try {
            if (list.size() <= 0) return true;
            long res = AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(HWContent.class, list);
            if (res>0) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Collects the ids of non-draft rows of message type 9 created within a window, newest first,
     * as a comma-joined string; returns "" when none match or on failure.
     */
    public String getRecentIds() {
        String ret = "";
        try {
            List<HWContent> list = null;
            QueryBuilder<HWContent, Integer> qb =
                    AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            Where<HWContent, Integer> where = qb.where();
            where.eq("message_type", 9);
            where.and();
            where.ne("statu", Level.LEVEL_3);
            where.and();
            // The lower bound comes from DateUtil.dateSub with -7; the upper bound is today
            // formatted as "yyyy-MM-dd 23:59:59" so rows created later today still fall inside the
            // between range.
            String start = DateUtil.dateSub(new Date(), -7);
            String end = DateUtil.getDateStrFromDate(new Date(), "yyyy-MM-dd 23:59:59");
            where.between("create_at", start, end);
            qb.orderBy("create_at", false);
            list = AppDatabase.getInstance(UxinApplication.getContext()).queryList(HWContent.class, qb);
            if (list.size() != 0) {
                ret = joinMessageIds(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns true only when a row exists for the id and its is_all_correct equals 1; a missing
     * row counts as not all corrected.
     */
    public boolean isAllCorrect(String messageId){
        boolean ret = true;
        HWContent bean = getByMessageId(messageId);
        if (null!=bean){
            if (bean.is_all_correct != 1) ret = false;
        } else{
            ret = false;
        }
        return ret;
    }


    /**
     * Counts every row of the type, drafts included. Example: 50 rows gives false and 51 gives
     * true. Because flag starts true, a SQLException also reports over limit.
     */
    public boolean isOverLimit(int messageType) {
        boolean flag = true;
        QueryBuilder<HWContent, Integer> builder = dbHelper.queryBuilder(HWContent.class);
        try {
            builder.where().eq("message_type", messageType);
            if (builder.countOf() <= 50) {
                flag = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Deletes every row of the type, drafts included; failures are only printed.
     */
    public void deleteByType(int messageType) {
        DeleteBuilder<HWContent, Integer> f = dbHelper.getDao(HWContent.class).deleteBuilder();
        try {
            f.where().eq("message_type", messageType);
            dbHelper.delete(HWContent.class, f);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // 只保留该类型最新的 50 条
    public void trimOldByType(int messageType) {
        try {
            // Subquery of the create_at values of the 50 newest rows of this type; the delete
            // below removes rows of the type whose create_at is not among them.
            QueryBuilder<HWContent, Integer> builder = dbHelper.queryBuilder(HWContent.class);
            builder.where().eq("message_type", messageType);
            builder.selectColumns("create_at").limit(50).orderBy("create_at", false);

            DeleteBuilder<HWContent, Integer> dropBuilder = dbHelper.getDao(HWContent.class).deleteBuilder();

            // Matching on create_at rather than on a key means that an older row sharing a
            // timestamp with a kept row also survives, so more than 50 rows can remain.
            dropBuilder.where()
                    .notIn("create_at", builder).and().eq("message_type", messageType);

            dbHelper.delete(HWContent.class, dropBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prunes only when the count is above 50, and returns whether pruning ran, not whether rows
     * were actually deleted.
     */
    public boolean trimIfOverLimit(int messageType){
        if (isOverLimit(messageType)) {
            trimOldByType(messageType);
            return true;
        } else{
            return false;
        }
    }


    /**
     * Central lookup reused by isAllCorrect, markUnread, syncSubmitStatus, deleteContent and the
     * mark methods; returns null when no row matches or the query fails.
     */
    public HWContent getByMessageId(String messageId) {
        HWContent obj = null;
        try {
            QueryBuilder<HWContent, Integer> qb =
                    AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            qb.where().eq("message_id", messageId);
            obj = AppDatabase.getInstance(UxinApplication.getContext()).queryObject(HWContent.class, qb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }



    /**
     * Sets is_read to 1 on every row of the type in one statement, drafts included.
     */
    public void markAllReadByType(int messageType) {
        UpdateBuilder<HWContent, Integer> ub =
                AppDatabase.getInstance(UxinApplication.getContext()).getDao(HWContent.class).updateBuilder();
        try {
            Where<HWContent, Integer> where = ub.updateColumnValue("is_read", 1).where();
            where.eq("message_type", messageType);
            ub.setWhere(where);
            AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, ub);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the given is_read value to all rows sharing batch_id and prints the number of rows
     * changed.
     */
    public void updateReadByBatch(String batchId, int isRead) {
        UpdateBuilder<HWContent, Integer> ub =
                AppDatabase.getInstance(UxinApplication.getContext()).getDao(HWContent.class).updateBuilder();
        try {
            Where<HWContent, Integer> where = ub.updateColumnValue("is_read", isRead).where();
            where.eq("batch_id", batchId);
            ub.setWhere(where);
            int count = AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, ub);
            System.out.println(count);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears is_read on the content row of each theme one at a time; themes whose row is missing
     * are skipped. An exception stops the loop, leaving earlier rows already updated.
     */
    public void markUnread(List<MessageTheme> list) {
        try {
            HwContentRepository dao = new HwContentRepository();
            for (MessageTheme bean : list) {
                HWContent c = dao.getByMessageId(bean.message_id);
                if (null != c) {
                    c.setIs_read(0);
                    dao.updateContent(c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Copies server submit statistics onto local rows. Entries with an empty message_id or without
     * a local row are ignored, and type-18 rows are left untouched. The result becomes false if
     * any update writes nothing or an exception occurs.
     */
    public boolean syncSubmitStatus(List<HWContentStatus.HwMsgsEntity> list) {
        boolean flag = true;
        try {
            for (HWContentStatus.HwMsgsEntity itemBean : list) {
                if (!TextUtils.isEmpty(itemBean.message_id)) {
                    HWContent bean = getByMessageId(itemBean.message_id);
                    if (null != bean) {
                        if (bean.getMessage_type() == 18) {
                            flag = true;
                            continue;
                        }
                        // Submitter count taken from the comma-separated submitter_ids string; it
                        // becomes submit_num below.
                        int submitCount = CommaListCounter.countItems(itemBean.submitter_ids);

                        // Number of themes for this message that count as marked, used to decide
                        // is_all_correct.
                        long markedCount = new MessageThemeDao().countMarkedByMessage(itemBean.message_id,1);
                        int totalNum = bean.getTotal_num();

                        // Example: total_num 30 and 30 submitters sets is_all_post to 1; 29
                        // submitters leaves it as it was, because this code never sets it back to
                        // 0. A total_num of 0 never qualifies.
                        if (totalNum>0 && totalNum <= submitCount) {
                            bean.is_all_post = 1;
                        }

                        bean.submit_num = submitCount;

                        bean.cost_time = StringUtil.parseInt(itemBean.avg_time);
                        bean.is_correct = StringUtil.parseInt(itemBean.is_marking);

                        // Example: 28 marked against 30 submitted gives 0; 30 or more gives 1.
                        // With zero submitters, zero marked also gives 1.
                        bean.is_all_correct = (markedCount < bean.submit_num) ? 0 : 1;
                        bean.is_submit = itemBean.is_submit;
                        // The non-short-circuit & runs updateContent on every entry, and one false
                        // keeps the overall result false.
                        flag = updateContent(bean) & flag;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }



    /**
     * Counts rows of the type with is_read 0, drafts included; returns 0 on failure.
     */
    public long countUnread(Integer type) {
        long ret = 0;
        QueryBuilder<HWContent, Integer> builder = AppDatabase.getInstance(UxinApplication.getContext()).queryBuilder(HWContent.class);
        try {
            builder.where().eq("is_read", 0).and().eq("message_type", type);
            ret = builder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns one page of non-draft rows of the type, newest first: offset 20 with pageSize 10
     * gives rows 21 to 30. An empty page becomes null, so callers must test for null rather than
     * for an empty list.
     */
    public List<HWContent> listByType(int offset, int type_id) {
        List<HWContent> list = null;
        try {
            QueryBuilder<HWContent, Integer> qb =
                    AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            Where<HWContent, Integer> where = qb.where();
            where.eq("message_type", type_id);
            where.and();
            where.ne("statu", Level.LEVEL_3);
            if (UserDbUtil.getCurrentUser(UxinApplication.getContext())
                    .getType().equals(AppConfig.getInstance().getDefaultRole())) {

                qb.orderBy("create_at", false);
            } else {
                qb.orderBy("create_at", false);
            }
            qb.offset(offset);
            qb.limit(pageSize);
            list = AppDatabase.getInstance(UxinApplication.getContext()).queryList(HWContent.class, qb);
            if (list != null) {
                if (list.size() == 0) list = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * First draft of any type as queryObject returns it, or null.
     */
    public HWContent getFirstPending() {
        HWContent obj = null;
        try {
            QueryBuilder<HWContent, Integer> qb =
                    AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            qb.where().eq("statu", Level.LEVEL_3);
            obj = AppDatabase.getInstance(UxinApplication.getContext()).queryObject(HWContent.class, qb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * For the default role, rows sort by is_correct ascending so uncorrected rows (0) come before
     * corrected ones, newest first within each group; other roles get plain newest first. Only the
     * first row is returned, or null when none exist.
     */
    public HWContent getLatestByType(int type_id) {
        HWContent ret = null;

        try {
            List<HWContent> list = null;
            QueryBuilder<HWContent, Integer> qb =
                    AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            Where<HWContent, Integer> where = qb.where();

            where.eq("message_type", type_id);
            where.and();
            where.ne("statu", Level.LEVEL_3);

            if (UserDbUtil.getCurrentUser(UxinApplication.getContext())
                    .getType().equals(AppConfig.getInstance().getDefaultRole())) {

                qb.orderBy("is_correct", true)
                        .orderBy("create_at", false);
            } else {
                qb.orderBy("create_at", false);
            }

            qb.offset(0);
            qb.limit(1);

            list = AppDatabase.getInstance(UxinApplication.getContext()).queryList(HWContent.class, qb);
            if (list.size() == 0)
                list = null;
            else {
                ret = list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }




    /**
     * Comma-joined ids from the first page (at most 10) of type-9 rows selected by
     * queryPendingPage; "" when there are none.
     */
    public String getPendingIds() {
        String ret = "";

        List<HWContent> list = queryPendingPage(0,9);
        if(null!=list) {
            ret = joinMessageIds(list);
        }
        return ret;
    }

    /**
     * Comma-joined ids from the first page of type-9 non-draft rows with is_correct 0.
     */
    public String getUnmarkedIds() {
        String ret = "";

        List<HWContent> list = queryPageByCorrect(0,9,0);
        if(null!=list) {
            ret = joinMessageIds(list);
        }
        return ret;
    }



    /**
     * Example: rows with ids a and b give "a,b"; the trailing comma is cut after the loop. A null
     * or empty list gives "".
     */
    private String joinMessageIds(List<HWContent> list) {
        String ret = "";
        if (null!=list) {
            for (HWContent entity : list) {
                ret = ret + entity.getMessage_id() + ",";
            }
            if(ret.endsWith(",")) {
                ret = ret.substring(0,ret.length()-1);
            }
        }
        return ret;
    }

    /** 删去的作业内容，按 message_id：同一消息的提交记录（一次可有几条）随后存入时沿用它（ThemeSyncTask 先删后存） */
    private static final java.util.Map<String, HWContent> deleted = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * 删除一条作业内容（主键 message_id）
     */
    public void deleteContent(String messageId) {
        // The row is stashed before the delete, so a later saveThemes for the same id can reuse
        // it; it stays in the map even when the delete fails.
        HWContent old = getByMessageId(messageId);
        if (old != null) {
            deleted.put(messageId, old);
        }
        DeleteBuilder<HWContent, Integer> f = dbHelper.getDao(HWContent.class).deleteBuilder();
        try {
            // Binding the id through SelectArg passes it as a query parameter instead of placing
            // it in the SQL text.
            f.where().eq(HWContent.MESSAGE_ID, new com.j256.ormlite.stmt.SelectArg(messageId));
            dbHelper.delete(HWContent.class, f);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将作业主题（提交记录）存为作业内容，一条消息一行：刚删去的作业行保留其正文、接收人和创建时间，
     * 只取提交记录的提交、批改状态（is_marking）和用时；没有作业行时同名字段照抄。
     * Returns true when rows were written; an empty list writes nothing and returns true.
     */
    public boolean saveThemes(List<MessageTheme> themes) {
        List<HWContent> list = new java.util.ArrayList<>();
        for (MessageTheme theme : themes) {
            if (TextUtils.isEmpty(theme.message_id)) {
                continue;
            }
            // A stashed row keeps every field from before its delete, and only the three status
            // values below are replaced.
            HWContent c = deleted.get(theme.message_id);
            if (c != null) {
                c.is_submit = theme.is_submit;
                c.is_correct = theme.is_marking;
                c.cost_time = theme.cost_time;
                list.add(c);
                continue;
            }
            c = new HWContent();
            c.message_id = theme.message_id;
            c.message_type = theme.message_type;
            c.statu = theme.statu;
            c.create_at = theme.create_at;
            c.sender_id = theme.sender_id;
            c.receiver_id = theme.receiver_id;
            c.receivers = theme.receivers;
            c.send_info_json = theme.send_info_json;
            c.text = theme.text;
            c.attach_json = theme.attach_json;
            c.is_read = theme.is_read;
            c.is_come = theme.is_come;
            c.is_submit = theme.is_submit;
            c.is_correct = theme.is_marking;
            c.subject = theme.subject;
            c.cost_time = theme.cost_time;
            c.extension_field = theme.extension_field;
            list.add(c);
        }
        // Removal runs after the loop, so several themes sharing a message_id all update and add
        // the same stashed object, and the last theme's values win.
        for (HWContent c : list) {
            deleted.remove(c.message_id);
        }
        return saveOrUpdateList(list);
    }

    /**
     * Writes the given is_read value to the row with this message_id and prints the number of rows
     * changed.
     */
    public void updateReadStatus(String id,int is_read) {
        UpdateBuilder<HWContent, Integer> ub =
                AppDatabase.getInstance(UxinApplication.getContext()).getDao(HWContent.class).updateBuilder();
        try {
            Where<HWContent, Integer> where = ub.updateColumnValue("is_read", is_read).where();
            where.eq("message_id", id);
            ub.setWhere(where);
            int count = AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, ub);
            System.out.println(count);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * One UPDATE covers all ids through an IN clause; the cast passes the String array as the
     * varargs array rather than as one value.
     */
    public void updateReadStatusBatch(String[] idArr,int is_read) {
        UpdateBuilder<HWContent, Integer> ub =
                AppDatabase.getInstance(UxinApplication.getContext()).getDao(HWContent.class).updateBuilder();
        try {
            Where<HWContent, Integer> where = ub.updateColumnValue("is_read", is_read).where();
            where.in("message_id",(Object[])idArr);
            ub.setWhere(where);
            AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, ub);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole bean back by its id; true only when the update reports a positive count.
     */
    public boolean updateContent(HWContent bean) {
        boolean flag = false;
        try {
            long status = AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, bean);
            if (status > 0) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }


    /**
     * Clears every existing draft, then stores the bean as the new draft under the given message
     * type, overwriting whatever type and status it carried.
     */
    public boolean insertContent(HWContent bean,int typeFlag) {
        boolean flag = false;
        try {
            deleteDrafts();
            bean.message_type = typeFlag;
            bean.statu = Level.LEVEL_3;
            long res = AppDatabase.getInstance(UxinApplication.getContext()).insert(HWContent.class, bean);
            if (res>0){
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Marks the row corrected and resets is_read to 0 so it shows as unread again. Example:
     * is_all_post 1, total_num 30 and a marking count of 30 sets is_all_correct to 1. Returns true
     * whenever the row exists; the update's own result is not checked.
     */
    public boolean markCorrect(String message_id) {
        boolean flag = true;
        try {
            HWContent bean = getByMessageId(message_id);
            if (null != bean) {
                // 全班已提交时，批改数等于总人数则标记为全部批改
                if(null!= bean.is_all_post &&
                        bean.is_all_post==1) {
                    long markingCount = new MessageThemeDao().countMarkingByMessage(bean.message_id);
                    if (null!=bean.getTotal_num() && bean.getTotal_num() == markingCount ) {
                        bean.is_all_correct = 1;
                    }
                }
                bean.is_correct = 1;
                bean.is_read =0;
                AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, bean);
            } else {
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Same as markCorrect, except is_read is left unchanged.
     */
    public boolean markCorrectSimple(String message_id) {
        boolean flag = true;
        try {
            HWContent bean = getByMessageId(message_id);
            if (null != bean) {
                // 全班已提交时，批改数等于总人数则标记为全部批改
                if(null!= bean.is_all_post &&
                        bean.is_all_post==1) {
                    long markingCount = new MessageThemeDao().countMarkingByMessage(bean.message_id);
                    if (null!=bean.getTotal_num() && bean.getTotal_num() == markingCount ) {
                        bean.is_all_correct = 1;
                    }
                }
                bean.is_correct = 1;
                AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, bean);
            } else {
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }


    /**
     * Sets is_submit to 1 on the row; returns false only when the row is missing or an exception
     * occurs.
     */
    public boolean markSubmitted(String message_id) {
        boolean flag = true;
        try {
            HWContent bean = getByMessageId(message_id);
            if (null != bean) {
                bean.is_submit = 1;
                AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, bean);
            } else {
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Comma-joined ids from the first page of type-9 non-draft rows with is_correct 1.
     */
    public String getCorrectedIds() {
        String ret = "";

        List<HWContent> list = queryPageByCorrect(0,9,1);
        if(null!=list) {
            ret = joinMessageIds(list);
        }
        return ret;
    }




    /**
     * Non-draft rows of the type, filtered further on is_submit and is_correct being 0, newest
     * first, one page from offset; an empty page becomes null.
     */
    private List<HWContent> queryPendingPage(int offset, int type_id) {
        List<HWContent> list = null;
        try {

            QueryBuilder<HWContent, Integer> qb =
                    AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);

            Where<HWContent, Integer> where = qb.where();
            where.eq("message_type", type_id);
            where.and();
            where.ne("statu", Level.LEVEL_3);
            where.or(
                    where.eq("is_submit", 0),
                    where.eq("is_correct", 0)
                    );
            where.and(2);

            qb.orderBy("create_at", false);
            qb.offset(offset);
            qb.limit(pageSize);

            list = AppDatabase.getInstance(UxinApplication.getContext()).queryList(HWContent.class, qb);
            if (list.size() == 0) list = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Non-draft rows of the type with the given is_correct value. No orderBy is set, so row order
     * is left to the database; an empty page becomes null.
     */
    private List<HWContent> queryPageByCorrect(int offset, int type_id, int is_correct) {
        List<HWContent> list = null;
        try {
            QueryBuilder<HWContent, Integer> qb =
                    AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            Where<HWContent, Integer> where = qb.where();
            where.eq("message_type", type_id);
            where.and();
            where.ne("statu", Level.LEVEL_3);
            where.and();
            where.eq("is_correct", is_correct);

            qb.offset(offset);
            qb.limit(pageSize);

            list = AppDatabase.getInstance(UxinApplication.getContext()).queryList(HWContent.class, qb);
            if (list.size() == 0) list = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same filter as queryPageByCorrect with is_correct fixed at 0, without an ordering, exposed
     * for paging by callers; an empty page becomes null.
     */
    public List<HWContent> queryUncorrectedPage(int offset, int type_id) {
        List<HWContent> list = null;
        try {
            QueryBuilder<HWContent, Integer> qb =
                    AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            Where<HWContent, Integer> where = qb.where();
            where.eq("message_type", type_id);
            where.and();
            where.ne("statu", Level.LEVEL_3);
            where.and();
            where.eq("is_correct", 0);
            qb.offset(offset);
            qb.limit(pageSize);
            list = AppDatabase.getInstance(UxinApplication.getContext()).queryList(HWContent.class, qb);
            if (list.size() == 0) list = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
