/*
 * Stores contact records in the SQLite table t_friend and answers the app's questions about them:
 * how teachers, parents and students relate, who belongs to a group, and which ids receive a
 * message. Rows are written field by field from Friend objects. They are read back either as
 * column-name maps from AppDatabase.sqlQueryObjectList, converted by toFriend and toFriendGroup,
 * or through raw Cursors, converted by fillFriendFromCursor. Parent and student rows are linked by
 * value: a parent row's children_account holds the child's f_name. The parent-child queries all
 * follow that link. The class keeps no instance state, so separate FriendDao instances behave the
 * same.
 */
package com.ralnodor.hdketang.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.User;
import com.valrivel.common.utils.LogUtil;
import com.ralnodor.hdketang.util.PinyinUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.UserTypes;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Data access for t_friend. Most string values are embedded in SQL through quote, but id lists
 * passed to the IN-clause helpers are inserted as given, so callers must pass ready-formed
 * comma-separated values.
 */
public class FriendDao {

    public static final String TABLE_NAME = "t_friend";

    public static final String COLUMN_USER_ID = "f_id";
    public static final String COLUMN_REGISTER_NAME = "f_name";
    public static final String COLUMN_REAL_NAME = "real_name";
    public static final String COLUMN_SEX = "sex";
    public static final String COLUMN_HEADER_IMAGE_URL = "header_image_url";

    public static final String COLUMN_MOBILE = "mobile";// 联系电话
    public static final String COLUMN_SIGN = "sign";// 签名
    public static final String COLUMN_SORT = "sort";// 排序
    public static final String COLUMN_USER_TYPE = "user_type";
    public static final String COLUMN_CHILDREN_ACCOUNT = "children_account";

    public static final String COLUMN_SCHOOL_ID = "school_id";//学校代码
    /**
     * Every column is text, including sort and user_type, so ordering by sort is a plain string
     * comparison of the key that toSortKey produces. f_id is the primary key, so inserting an
     * existing id conflicts.
     */
    public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "(" + COLUMN_USER_ID
            + " text not null primary key, " + COLUMN_USER_TYPE + " text, " + COLUMN_SCHOOL_ID + " text, "
            + COLUMN_REGISTER_NAME + " text, "
            + COLUMN_REAL_NAME + " text, " + COLUMN_SEX + " text, "
            + COLUMN_HEADER_IMAGE_URL + " text, " + COLUMN_MOBILE + " text, "
            + COLUMN_SORT + " text, "
            + COLUMN_CHILDREN_ACCOUNT + " text, "
            + COLUMN_SIGN + " text);";

    /**
     * 将值转为SQL字符串字面量
     * @param value
     * @return
     */
    private static String quote(String value) {
        // sqlEscapeString wraps the text in single quotes and doubles any inner quote, so O'Neil
        // becomes 'O''Neil'. String.valueOf turns a null argument into the four-letter text null,
        // so a null id is matched as that literal string rather than as SQL NULL.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     *  将相关联的数据组成一个组
     * @param cursor
     * @return
     */
    private Group<Friend> toFriendGroup(List<ArrayMap> cursor) {
        // Any exception raised while walking the list is printed and rethrown. The caller
        // therefore gets either every row converted or an exception, never a partial group.
        Group<Friend> mFriends = new Group<>();
        try {
            for (ArrayMap entity : cursor) {
                // toFriend catches its own errors, so a bad row does not stop the loop. It is
                // added with whatever fields were set before the failure.
                mFriends.add(toFriend(entity));
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return mFriends;

    }

    /**
     * 将记录转为对象
     * @param entity
     * @return
     */
    private Friend toFriend(ArrayMap entity) {
        // Reads each column by its t_friend name from the map. A key missing from the map yields
        // null, so maps from t_groupFriend or from joins fill only the columns they share with
        // t_friend.
        Friend friend = null;
        try {
            // The object is created before any field is read. A value that is not a String makes a
            // cast fail, and the partly filled Friend is still returned, not null.
            friend = new Friend();
            friend.setUserId((String) entity.get(COLUMN_USER_ID));
            friend.setRegisterName((String) entity.get(COLUMN_REGISTER_NAME));
            friend.setRealName((String) entity.get(COLUMN_REAL_NAME));
            friend.setGender((String) entity.get(COLUMN_SEX));
            friend.setHeader_image_url((String) entity
                    .get(COLUMN_HEADER_IMAGE_URL));
            friend.setMobile((String) entity.get(COLUMN_MOBILE));
            friend.setSign((String) entity.get(COLUMN_SIGN));
            friend.setSort((String) entity.get(COLUMN_SORT));

            friend.setType((String) entity.get(COLUMN_USER_TYPE));// 类别
            friend.setSchool_id((String) entity.get(COLUMN_SCHOOL_ID));// 学校id

            friend.setChildren_account((String) entity
                    .get(COLUMN_CHILDREN_ACCOUNT));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return friend;
    }

    /**
     * 将Cursor转为对象
     * @param cursor
     */
    private void fillFriendFromCursor(Cursor cursor, Friend friend) {
        // The cursor must already sit on a row and include every t_friend column. For a column
        // absent from the projection, getColumnIndex returns -1 and getString then throws.
        friend.setUserId(cursor.getString(cursor
                .getColumnIndex(COLUMN_USER_ID)));
        friend.setRegisterName(cursor.getString(cursor
                .getColumnIndex(COLUMN_REGISTER_NAME)));
        friend.setRealName(cursor.getString(cursor
                .getColumnIndex(COLUMN_REAL_NAME)));
        friend.setGender(cursor.getString(cursor.getColumnIndex(COLUMN_SEX)));
        friend.setHeader_image_url(cursor.getString(cursor
                .getColumnIndex(COLUMN_HEADER_IMAGE_URL)));

        friend.setMobile(cursor.getString(cursor.getColumnIndex(COLUMN_MOBILE)));
        friend.setSign(cursor.getString(cursor.getColumnIndex(COLUMN_SIGN)));
        friend.setSort(cursor.getString(cursor.getColumnIndex(COLUMN_SORT)));

        friend.setType(cursor.getString(cursor.getColumnIndex(COLUMN_USER_TYPE)));
        friend.setSchool_id(cursor.getString(cursor.getColumnIndex(COLUMN_SCHOOL_ID)));
        friend.setChildren_account(cursor.getString(cursor
                .getColumnIndex(COLUMN_CHILDREN_ACCOUNT)));
    }

    /**
     * 向表中插入一条记录
     * @param context 上下文
     * @param friend 用户
     */
    public void insertFriend(Context context, Friend friend) {

        try {
            
                // ContentValues accepts nulls, so a Friend with unset fields stores SQL NULL in
                // those columns.
                ContentValues values = new ContentValues();
                values.put(COLUMN_USER_ID, friend.getUserId());
                values.put(COLUMN_REGISTER_NAME, friend.getRegisterName());
                values.put(COLUMN_REAL_NAME, friend.getRealName());
                values.put(COLUMN_SEX, friend.getGender());
                values.put(COLUMN_HEADER_IMAGE_URL, friend.getHeader_image_url());
                values.put(COLUMN_MOBILE, friend.getMobile());
                values.put(COLUMN_SIGN, friend.getSign());
                values.put(COLUMN_USER_TYPE, friend.getType());
                values.put(COLUMN_SCHOOL_ID, friend.getSchool_id());
                values.put(COLUMN_SORT, friend.getSort());
                values.put(COLUMN_CHILDREN_ACCOUNT, friend.getChildren_account());

                SQLiteDatabase database = AppDatabase.getInstance(context).getWritableDatabase();
                // A row with a non-empty children_account is written with conflict algorithm 5,
                // SQLiteDatabase.CONFLICT_REPLACE, so an existing row with the same f_id is
                // deleted and replaced. StringUtil.getNotNullStr lets a null account count as
                // empty here.
                if (StringUtil.getNotNullStr(friend.getChildren_account()).length() > 0) {
                    database.insertWithOnConflict(TABLE_NAME, null, values, 5);
                } else {
                    // Rows without a children account use a plain insert. On a duplicate f_id,
                    // SQLiteDatabase.insert returns -1 instead of throwing, so the stored row is
                    // kept unchanged. Any exception from this block is caught below and not
                    // reported.
                    database.insert(TABLE_NAME, null, values);
                }
            

        } catch (Exception ex) {
        }
    }

    /**
     * 插入多条记录
     * @param context 上下文
     * @param friends 对象集合
     */
    public void insertFriends(Context context, Group<Friend> friends) {

        // Each friend goes through insertFriend on its own, with no transaction here. A caller
        // wanting one atomic write, as saveFriendGroup does, must open the transaction itself.
        try {
            for (Friend friend : friends) {
                insertFriend(context, friend);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 根据排序将本地查询到的数据进行排序。
     * @return
     */
    public List<Friend> getSortedRelatedFriends(Context c, User me) {
        String sql = null;

        try {
            // The branch is picked by comparing my type with the shared UserTypes values. A null
            // type on me throws, and the catch below prints and rethrows it.
            if (me.getType().equals(UserTypes.getInstance().getParentType())) {// 家长取得孩子账号然后再取得该账号信息
                // Finds the child row: the subquery reads children_account from my own parent row,
                // and the outer query matches it against f_name. With no such row, or no child
                // account, the result is empty.
                sql = "select * from t_friend where " + COLUMN_REGISTER_NAME
                        + " = (select " + COLUMN_CHILDREN_ACCOUNT + " from "
                        + TABLE_NAME + " where " + COLUMN_REGISTER_NAME + "="
                        + quote(me.getRegisterName()) + ")";
                Group<Friend> friend_child = toFriendGroup(AppDatabase
                        .getInstance(c).sqlQueryObjectList(sql));


                // The rows built in this block do not feed the returned list. The result comes
                // only from sql, which in this branch lists the child row.
                if (friend_child.size() > 0) {
                    toFriendGroup(AppDatabase.getInstance(c).sqlQueryObjectList(
                            "select * from t_friend where " + COLUMN_CHILDREN_ACCOUNT + "="
                            + quote(friend_child.get(0).getRegisterName())));
                }
            } else if (me.getType().equals(UserTypes.getInstance().getStudentType())) {// 孩子账号
                // 只通过children_acount查到家长账号的实例，，一个孩子对应多个家长，统一查
                sql = "select * from t_friend where " + COLUMN_CHILDREN_ACCOUNT + "="
                        + quote(me.getRegisterName());
            } else {
                // Teachers and every other type get a query whose condition 1=2 is never true.
                // This yields an empty list that still passes through the shared order-by step
                // below.
                sql = "select * from t_friend";
                sql += " where 1=2";
            }

            // Appended after every branch, so all three queries end sorted by the pinyin sort key.
            sql += " order by " + COLUMN_SORT;
            return toFriendGroup(AppDatabase.getInstance(c).
                    sqlQueryObjectList(sql));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds the same family lists as getSortedRelatedFriends but without an ORDER BY, so rows
     * come back in SQLite's order. For a parent, the child row comes first, followed by every
     * parent row linked to that child, which includes the caller's own row.
     */
    private List<Friend> getRelatedFriends(Context c, User me) {

        String sql = null;
        Group<Friend> friend_parents = null;

        try {
            if (me.getType().equals(UserTypes.getInstance().getParentType())) {// 家长取得孩子账号然后再取得该账号信息
                // Subquery chain: my f_name leads to my children_account, which leads to the
                // child's row. Example: parent p1 with children_account s1 yields the row whose
                // f_name is s1.
                sql = "select * from t_friend where " + COLUMN_REGISTER_NAME
                        + " = (select " + COLUMN_CHILDREN_ACCOUNT + " from "
                        + TABLE_NAME + " where " + COLUMN_REGISTER_NAME + "="
                        + quote(me.getRegisterName()) + ")";
                Group<Friend> friend_child = toFriendGroup(AppDatabase
                        .getInstance(c).sqlQueryObjectList(sql));


                // Only when a child row was found do we look up the parents. The parents are every
                // row whose children_account equals the child's f_name, which covers siblings'
                // parents as well as the caller.
                if (friend_child.size() > 0) {
                    friend_parents = toFriendGroup(AppDatabase.getInstance(c).sqlQueryObjectList(
                            "select * from t_friend where " + COLUMN_CHILDREN_ACCOUNT + "="
                            + quote(friend_child.get(0).getRegisterName())));
                }
            } else if (me.getType().equals(UserTypes.getInstance().getStudentType())) {// 孩子账号
                // 只通过children_acount查到家长账号的实例，，一个孩子对应多个家长，统一查
                sql = "select * from t_friend where " + COLUMN_CHILDREN_ACCOUNT + "="
                        + quote(me.getRegisterName());
            } else {
                // Types other than parent and student get no related friends; the condition is
                // never true, so the list is empty.
                sql = "select * from t_friend" + " where 1=2";
            }

            // For a student, sql lists the parent rows whose children_account is my f_name. For a
            // parent, it lists the child row and the parents are appended next.
            List<Friend> mFriends = toFriendGroup(AppDatabase.getInstance(c).sqlQueryObjectList(sql));
            if (friend_parents != null) {
                mFriends.addAll(friend_parents);
            }
            return mFriends;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the user ids of a group as one comma-separated string. An empty group or any failure
     * gives an empty string.
     */
    public String getGroupMemberIds(Context context, int group_unique_id) {
        String member_uniqueids = "";
        try {
            Group<Friend> friends = queryGroupMembers(context, group_unique_id);
            for (Friend entity : friends) {
                // Each id gets a trailing comma, then the last one is cut off below. Ids a and b
                // build "a,b," and return "a,b".
                member_uniqueids += entity.getUserId() + ",";
            }
            if (member_uniqueids.endsWith(",")) {
                member_uniqueids = member_uniqueids.substring(0,
                        member_uniqueids.lastIndexOf(","));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return member_uniqueids;
    }

    /**
     * 字母排序
     * @param str
     * @return
     */
    public String toSortKey(String str) {
        // The key depends on PinyinUtil. saveFriend and saveFriendGroup store it in the sort
        // column, which every ordered query here relies on.
        return PinyinUtil.getInstance().getSortKey(str);

    }

    /**
     * 根据当前用户得到所有相关的用户id
     * @param me
     * @return
     */
    public List<String> getAllRelatedUserIds(Context c, User me) {
        // Exceptions from getRelatedFriends are not caught here and reach the caller.
        List<String> related_user_ids = new ArrayList<String>();
        List<Friend> mFriends = getRelatedFriends(c, me);
        for (Friend entity : mFriends) {
            // Teachers are left out. A related friend whose type is null makes equals throw, which
            // aborts the whole call.
            if (!entity.getType().equals(UserTypes.getInstance().getTeacherType())) {
                related_user_ids.add(entity.getUserId());
            }
        }
        // My own id is always added last, so the list is never empty. A user with no related
        // friends gets a one-element list.
        related_user_ids.add(me.getUserId());
        return related_user_ids;
    }

    /**
     * 得到当前用户得到所有相关的用户id
     * @param me
     * @return
     */
    public List<String> getSortedRelatedUserIds(Context c, User me) {
        // Unlike getAllRelatedUserIds, teachers are kept. Ids follow the order getRelatedFriends
        // returns, with my own id appended last.
        List<String> related_user_ids = new ArrayList<String>();
        List<Friend> mFriends = getRelatedFriends(c, me);
        for (Friend entity : mFriends) {
            related_user_ids.add(entity.getUserId());
        }
        related_user_ids.add(me.getUserId());
        return related_user_ids;
    }

    /**
     * 执行sql语句
     */
    public void executeStatement(Context context, SQLiteStatement stmt) {

        try {
            // The statement must already be compiled and bound by the caller; failures are only
            // printed.
            stmt.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存群组信息
     * @param context
     * @param result
     * @throws DBError
     */
    public void saveFriendGroup(Context context, Group<Friend> result)
            throws DBError {

        // An empty or null input is rejected before any database work, so an empty server response
        // never reaches the transaction.
        if (result == null || result.size() == 0) {
            throw new DBError("没有教师信息，请联系管理员");
        }

        SQLiteDatabase db = AppDatabase.getInstance(context)
                .getWritableDatabase();

        try {
            // A fresh instance is used for inserts; with no instance state it acts exactly like
            // this one.
            FriendDao friendDao = new FriendDao();
            LogUtil.info((Object) (
                    "处理教师群组，开始:"
                            + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(new Date())));

            // All inserts run inside one transaction on the database that AppDatabase hands out.
            // The finally block must run endTransaction, and the transaction commits only if
            // setTransactionSuccessful was reached.
            db.beginTransaction();
            int friendCount = result.size();
            for (int i = 0; i < friendCount; i++) {
                Friend friend = result.get(i);
                // The sort key is computed from the real name before inserting, overwriting any
                // sort value the caller set. This is what puts new rows in pinyin order for the
                // ordered queries.
                friend.setSort(toSortKey(result.get(i).getRealName()));
                friendDao.insertFriend(context, friend);
            }

            // Marks the transaction for commit. Without this line, endTransaction in finally rolls
            // back every insert made in the loop.
            db.setTransactionSuccessful();

            LogUtil.info((Object) (
                    "处理教师群组，结束:"
                            + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(new Date())));

        } catch (Exception e) {

            // insertFriend catches its own errors, so this mainly covers failures while computing
            // sort keys or logging. The original exception is dropped and a DBError with a fixed
            // message is thrown instead.
            throw new DBError("无数据或服务不可达");
        } finally {
            // Always runs, so the transaction opened above is closed on both success and failure.
            db.endTransaction();
        }
    }

    /**
     * 清空好友表
     * @return
     */
    public boolean clearFriends(Context context) {
        try {
            // The where clause "1" is true for every row, so the whole table is emptied.
            int delete = AppDatabase.getInstance(context).sqlDelete(TABLE_NAME,
                    "1", null);
            LogUtil.info((Object) ("delete number:" + delete));
            // True only when at least one row was removed; clearing an already empty table returns
            // false.
            return delete != 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * 保存好友信息
     * @param friend
     * @return
     */
    public boolean saveFriend(Context context, Friend friend) {
        try {
            // f_name is not put here, so an update leaves the stored register name unchanged and
            // an insert leaves it NULL.
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_USER_ID, friend.getUserId());
            cv.put(COLUMN_REAL_NAME, friend.getRealName());
            cv.put(COLUMN_SEX, friend.getGender());
            cv.put(COLUMN_HEADER_IMAGE_URL, friend.getHeader_image_url());
            cv.put(COLUMN_MOBILE, friend.getMobile());
            cv.put(COLUMN_SIGN, friend.getSign());
            cv.put(COLUMN_USER_TYPE, friend.getType());
            cv.put(COLUMN_SCHOOL_ID, friend.getSchool_id());
            // The sort key is always recomputed from the real name rather than taken from the
            // Friend.
            cv.put(COLUMN_SORT, toSortKey(friend.getRealName()));
            cv.put(COLUMN_CHILDREN_ACCOUNT, friend.getChildren_account());
            // With a children account, the existing row with this f_id is updated and the result
            // is the affected-row count. Without one, a new row is inserted and the result is the
            // returned row id cast to int.
            int saverow = StringUtil.getNotNullStr(friend.getChildren_account()).length() > 0
                    ?
                    AppDatabase.getInstance(context)
                            .sqlUpdate(TABLE_NAME, cv,
                                    COLUMN_USER_ID + "=" + quote(friend.getUserId()),
                                    null)
                    :
                    (int) AppDatabase.getInstance(context)
                            .sqlInsert(TABLE_NAME, null, cv);

            // An update that matches no row gives 0, so false. An insert is counted as saved when
            // the returned row id is positive.
            return saverow > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * 根据Id查询好友
     * @param context 上下文
     * @param userId 用户Id
     */
    public Friend getFriendById(Context context, String userId) {
        Friend fr = null;
        try {
            // The id is quoted before it is embedded; a null id is compared with the text null.
            List<ArrayMap> friend_list_en = AppDatabase
                    .getInstance(context)
                    .sqlQueryObjectList(
                            "select * from t_friend where f_id=" + quote(userId));
            // Only the first match is used; with f_id as primary key there is at most one.
            if (friend_list_en.size() > 0) {
                fr = toFriend(friend_list_en.get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fr;
    }

    /**
     * 查询好友
     * @param context 上下文
     * @param condition 条件
     * @return 好友组
     */
    public Group<Friend> queryFriends(Context context, String condition) {
        try {
            // The condition text is appended straight after the table name. It must start with a
            // space and include the WHERE keyword, as findFriendByName passes " where f_name=...".
            // A null condition returns every row.
            String sql = "select * from " + TABLE_NAME;
            if (condition != null) {
                sql += condition;
            }
            // Lists shown to the user depend on this ordering by the pinyin sort key.
            sql += " order by " + COLUMN_SORT;// 排序可不能漏
            return toFriendGroup(AppDatabase
                    .getInstance(context).sqlQueryObjectList(sql));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    public Group<Friend> getAllFriends(Context context) {
        try {
            // Every row of t_friend, ordered by sort key; any error is printed and rethrown.
            return toFriendGroup(AppDatabase
                    .getInstance(context).sqlQueryObjectList(
                            "select * from " + TABLE_NAME + " order by " + COLUMN_SORT));
        } catch (Exception e) {
            e.printStackTrace();

            throw e;
        }

    }

    /**
     * Picks the members of group g_id, always leaving out the current user, whom UserDbUtil
     * supplies. Any error, including a null g_id or type, is printed and an empty group is
     * returned.
     */
    public Group<Friend> getGroupMembers(Context context, String g_id,
                                         String type, String g_type) {
        Group<Friend> mFriends = new Group<>();
        String sql = "";
        try {
            // -2：除自己以外的全部教师
            if (g_id.equals("-2")) {
                // The id -2 ignores t_groupFriend and returns every teacher in t_friend except the
                // current user.
                sql = "select * from " + TABLE_NAME + " where " + COLUMN_USER_TYPE + "=" + quote(UserTypes.getInstance().getTeacherType()) + " and " + COLUMN_USER_ID
                        + "!=" + quote(UserDbUtil.getCurrentUser(context)
                        .getUserId());
                sql += " order by " + COLUMN_SORT;
            } else {

                // The current user's type decides which member types can be listed. Teachers can
                // ask for type GG, filtered by the g_type argument, or else get the teacher
                // members.
                if (UserDbUtil.getCurrentUser(context).getType().equals(UserTypes.getInstance().getTeacherType())) {
                    // GG filters the t_groupFriend rows by the user_type passed in g_type.
                    if (type.equals("GG")) {
                        sql = "select * from " + TABLE_NAME + " as friend,"
                                + " t_groupFriend as friendgroup where "
                                + "friend." + COLUMN_USER_ID + "=friendgroup."
                                + COLUMN_USER_ID + " and friendgroup.g_id="
                                + quote(g_id) + " and friendgroup.user_type=" + quote(g_type);
                        // The self-exclusion is appended to each branch separately, so every
                        // branch leaves out the current user.
                        sql += " and friend." + COLUMN_USER_ID
                                + "!=" + quote(UserDbUtil.getCurrentUser(context).getUserId());
                    } else {
                        sql = "select * from " + TABLE_NAME + " as friend,"
                                + " t_groupFriend as friendgroup where "
                                + "friend." + COLUMN_USER_ID + "=friendgroup."
                                + COLUMN_USER_ID + " and friendgroup.g_id="
                                + quote(g_id) + " and friendgroup.user_type=" + quote(UserTypes.getInstance().getTeacherType());
                        sql += " and friend." + COLUMN_USER_ID
                                + "!=" + quote(UserDbUtil.getCurrentUser(context).getUserId());
                    }
                } else {
                    // Non-teachers: TG lists the group's teachers, GG lists members of type
                    // g_type, and any other value lists the group's parents.
                    if (type.equals("TG")) {
                        sql = "select * from " + TABLE_NAME + " as friend, t_groupFriend as friendgroup where "
                                + "friend." + COLUMN_USER_ID + "=friendgroup." + COLUMN_USER_ID
                                + " and friendgroup.g_id="
                                + quote(g_id) + " and friendgroup.user_type=" + quote(UserTypes.getInstance().getTeacherType());
                        sql += " and friend." + COLUMN_USER_ID
                                + "!=" + quote(UserDbUtil.getCurrentUser(context).getUserId());
                    } else if (type.equals("GG")) {
                        sql = "select * from " + TABLE_NAME + " as friend, t_groupFriend as friendgroup where "
                                + "friend." + COLUMN_USER_ID + "=friendgroup." + COLUMN_USER_ID
                                + " and friendgroup.g_id="
                                + quote(g_id) + " and friendgroup.user_type=" + quote(g_type);
                        sql += " and friend." + COLUMN_USER_ID
                                + "!=" + quote(UserDbUtil.getCurrentUser(context).getUserId());
                    } else {
                        // The default for non-teachers is parent members only.
                        sql = "select * from " + TABLE_NAME + " as friend, t_groupFriend as friendgroup where "
                                + "friend." + COLUMN_USER_ID + "=friendgroup." + COLUMN_USER_ID
                                + " and friendgroup.g_id="
                                + quote(g_id) + " and friendgroup.user_type=" + quote(UserTypes.getInstance().getParentType());
                        sql += " and friend." + COLUMN_USER_ID
                                + "!=" + quote(UserDbUtil.getCurrentUser(context).getUserId());

                    }
                }
                // The table is aliased in the join, so the sort column is qualified as
                // friend.sort.
                sql += " order by friend." + COLUMN_SORT;
            }
            // select * over the join returns columns of both tables for each row. toFriend reads
            // only the t_friend column names from each map.
            List<ArrayMap> friend_list_en = AppDatabase.getInstance(context).sqlQueryObjectList(sql);

            for (int i = 0; i < friend_list_en.size(); i++) {
                mFriends.add(toFriend(friend_list_en.get(i)));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mFriends;
    }

    /**
     * 查询组群成员
     * @param context
     * @param group_id
     * @return
     */
    public Group<Friend> queryGroupMembers(Context context, int group_id) {

        Group<Friend> mFriends = new Group<>();

        try {
            // group_id is an int, so it is written inside quotes directly without quote().
            String sql = "select * from t_groupFriend where g_id"
                    + "='"
                    + group_id + "' ";

            sql += " order by " + COLUMN_SORT;// 排序可不能漏

            List<ArrayMap> friend_list_en = AppDatabase
                    .getInstance(context).sqlQueryObjectList(sql);
            if (friend_list_en.size() != 0) {
                int length = friend_list_en.size();
                for (int i = 0; i < length; i++) {
                    // Rows come from t_groupFriend, so toFriend fills only the columns that table
                    // shares with t_friend. Other fields stay null.
                    mFriends.add(toFriend(friend_list_en.get(i)));
                }
            }

            return mFriends;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mFriends;
    }

    /**
     * 查询好友
     * @param context
     * @param userId
     * @return
     */
    public Friend findFriendByName(Context context, String userId) {
        Friend friend = null;
        try {
            // Despite the parameter name, the value is matched against f_name, the register name.
            List<Friend> friends = queryFriends(context, " where " + COLUMN_REGISTER_NAME
                    + "=" + quote(userId));
            // With no match, get(0) throws. The catch below turns that into a null result.
            friend = friends.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return friend;
    }

    /**
     * get headerimage url from db by user's name
     * @param userId
     * @return
     */
    public String getHeaderImageByRealName(String userId) {
        String url = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        Context context = UxinApplication.getContext();
        try {
            db = AppDatabase.getInstance(context).getReadableDatabase();
            // Despite the parameter name, the value is matched against real_name. Passed as a bind
            // argument, it needs no quoting.
            cursor = db.query(TABLE_NAME, new String[]{COLUMN_HEADER_IMAGE_URL}, COLUMN_REAL_NAME + "=?", new String[]{userId}, null, null, null);
            // Only the first matching row is read, so with duplicate real names the result depends
            // on row order.
            if (cursor.moveToNext()) {
                url = cursor.getString(cursor.getColumnIndex(COLUMN_HEADER_IMAGE_URL));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return url;
    }

    /**
     * 删除好友
     * @param context 上下文
     * @param userId 好有Id
     * @return
     */
    public boolean deleteFriendById(Context context, String userId) {
        try {
            // Removes the row whose f_id equals the quoted id; true below means a row existed.
            int saverow = AppDatabase.getInstance(context)
                    .sqlDelete(
                            TABLE_NAME, COLUMN_USER_ID + "=" + quote(userId),
                            null);
            LogUtil.info((Object) ("delete row:" + saverow));
            // A missing id deletes nothing and returns false; exceptions are printed and rethrown.
            return saverow != 0;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 根据id获取真实姓名
     * @param context
     * @param id
     * @return
     */
    public String getRealNameById(Context context, String id) {
        // Returns an empty string when no friend has this id. A found friend with a NULL real name
        // yields null.
        String realName = "";
        try {
            Friend entity = getFriendById(context, id);
            // getFriendById already swallows query errors and returns null, so this check covers
            // both "not found" and "failed".
            if (entity != null) {
                realName = entity.getRealName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realName;
    }

    /**
     * 根据用户的组群Id得到用户id
     * @param context
     * @param group_Id
     * @return
     */
    public List getUserIdsByGroupIds(Context context, String group_Id) {
        List userids = new ArrayList();
        Friend friend_en = null;
        try {
            GroupDao groupDao = new GroupDao();
            // GroupDao supplies an id list that is placed inside IN(...) as is, so it must already
            // be valid SQL, for example 3,5.
            String groupids = groupDao.getGroupIdsByYjtId(context, group_Id);
            // Membership rows may repeat a user across groups, so the returned list can hold
            // duplicate ids. It is a raw List of the f_id strings.
            List<ArrayMap> friend_list_en = AppDatabase
                    .getInstance(context)
                    .sqlQueryObjectList(
                            "select * from " + "t_groupFriend" + " where "
                                    + "g_id" + " in(" + groupids + ")");

            int length = friend_list_en.size();
            for (int i = 0; i < length; i++) {
                friend_en = toFriend(friend_list_en.get(i));
                userids.add(friend_en.getUserId());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return userids;
    }

    /**
     * 过滤得到老师id
     * @param c
     * @param userids
     * @return
     */
    public String getTeacherIds(Context c, String userids) {
        String teacherids = "";
        try {
            // One trailing comma is removed so the IN list stays valid. Input "5,6," becomes
            // "5,6".
            if (userids.endsWith(",")) {
                userids = userids.substring(0, userids.length() - 1);
            }
            // The ids are inserted unquoted. Only rows whose user_type is one of the two literal
            // values listed are kept.
            String sql = "select " + COLUMN_USER_ID + " from " + TABLE_NAME
                    + " where " + COLUMN_USER_TYPE + " in ('2','3')" + " and "
                    + COLUMN_USER_ID + " in(" + userids + ")";

            List<ArrayMap> result = AppDatabase.getInstance(c)
                    .sqlQueryObjectList(sql);
            for (ArrayMap map : result) {
                // Ids are joined with commas and the trailing comma is cut off below. No matches
                // gives an empty string.
                teacherids = teacherids + map.get(COLUMN_USER_ID) + ",";
            }
            if (teacherids.length() > 0) {
                teacherids = teacherids.substring(0, teacherids.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return teacherids;
    }

    /**
     * 根据家长的id得到孩子的id
     * @param c
     * @param userids
     * @return
     */
    public String getChildIdsOfParents(Context c, String userids) {
        String childids = "";
        try {
            // Given ids, the subquery takes their f_name values, and the outer query returns the
            // rows whose children_account names one of them. Example: for the id of the row with
            // f_name s1, it returns the ids of every row whose children_account is s1.
            String sql = "select " + COLUMN_USER_ID + " from " + TABLE_NAME
                    + " where " + COLUMN_CHILDREN_ACCOUNT + " in (select "
                    + COLUMN_REGISTER_NAME + " from " + TABLE_NAME + " where " + COLUMN_USER_ID
                    + " in(" + userids + "))";
            List<ArrayMap> result = AppDatabase.getInstance(c)
                    .sqlQueryObjectList(sql);
            for (ArrayMap map : result) {
                childids = childids + map.get(COLUMN_USER_ID) + ",";
            }
            if (childids.length() > 0) {
                childids = childids.substring(0, childids.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return childids;
    }

    /**
     * 根据孩子的id得到家长的id
     * @param c
     * @param userids
     * @return
     */
    public String getParentIdsOfChildren(Context c, String userids) {
        String childids = "";
        try {
            // The link runs the other way: the given rows' children_account values are matched
            // against f_name. For a parent row pointing to s1, it returns the id of the row named
            // s1.
            String sql = "select " + COLUMN_USER_ID + " from " + TABLE_NAME
                    + " where " + COLUMN_REGISTER_NAME + " in (select "
                    + COLUMN_CHILDREN_ACCOUNT + " from " + TABLE_NAME + " where " + COLUMN_USER_ID
                    + " in(" + userids + "))";
            List<ArrayMap> result = AppDatabase.getInstance(c)
                    .sqlQueryObjectList(sql);
            for (ArrayMap map : result) {
                childids = childids + map.get(COLUMN_USER_ID) + ",";
            }
            if (childids.length() > 0) {
                childids = childids.substring(0, childids.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When nothing matches, or the query fails, the input ids are returned unchanged instead
        // of an empty string.
        if (!TextUtils.isEmpty(childids)) {
            return childids;
        }
        return userids;
    }

    /**
     * 整理接收者id：去掉空项和重复项，保持原顺序，如 "1,2,,1,7" 得到 "1,2,7"
     * @param c
     * @param userids 逗号分隔的id
     * @return
     */
    public String getReceiverIds(Context c, String userids) {
        // A LinkedHashSet keeps first-seen order while dropping repeats.
        java.util.LinkedHashSet<String> ids = new java.util.LinkedHashSet<String>();
        if (userids != null) {
            // split drops only trailing empty parts, so blank entries in the middle are skipped by
            // the length check below. Input " 3 , ,3" yields "3". A null input returns an empty
            // string.
            for (String id : userids.split(",")) {
                if (id.trim().length() > 0) {
                    ids.add(id.trim());
                }
            }
        }
        return TextUtils.join(",", ids);
    }

    /**
     * 得到学生的id
     * @param c
     * @param me
     * @return
     */
    public String getStudentIds(Context c, User me) {
        String studentids = "";
        try {

            // Uses the same type-based lookup as getSortedRelatedFriends, so teachers and other
            // types always get an empty string.
            List<Friend> friends = getSortedRelatedFriends(c, me);
            if (friends == null || friends.isEmpty()) {
                return "";
            }
            for (Friend f : friends) {
                // Only friends that report themselves as students contribute. Ids are joined with
                // commas and the last comma is removed.
                if (f.isStudent()) {
                    studentids += f.getUserId() + ",";
                }

            }

            if (studentids.length() > 0) {
                studentids = studentids.substring(0, studentids.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return studentids;
    }

    /**
     * 得到孩子兄弟的信息
     * @param c
     * @param userid
     * @return
     */
    public String getSiblingUserId(Context c, String userid) {
        String sibling_userid = "";
        Friend friend = null;
        try {
            // Matches every row sharing the children_account of the row with this f_id. That
            // includes the given row itself, and a NULL account on it matches nothing.
            List<ArrayMap> friend_list_en = AppDatabase.getInstance(c).
                    sqlQueryObjectList("select * from t_friend where " +
                            "t_friend.children_account = " +
                            "(select t_friend.children_account from t_friend " +
                            "where f_id =" + quote(userid) + ")");
            // Only the first matching row is used. That row may be the user passed in, so the
            // result can equal the input id.
            if (friend_list_en.size() > 0) {
                friend = toFriend(friend_list_en.get(0));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        sibling_userid = friend != null ? friend.getUserId() : "";
        return sibling_userid;
    }

    /**
     * 根据孩子的id获取家长
     * @param userid
     * @return
     */
    public Friend getParentFriendById(Context c, String userid) {
        Friend friend = null;
        try {
            // Reads the f_name of the row with this id, then finds rows whose children_account
            // equals it, that is, rows linked to this child.
            List<ArrayMap> friend_list_en = AppDatabase
                    .getInstance(c).sqlQueryObjectList(
                            "select * from " + TABLE_NAME + " where "
                                    + COLUMN_CHILDREN_ACCOUNT + "=" + "(select " + COLUMN_REGISTER_NAME + " from " + TABLE_NAME + " where " + COLUMN_USER_ID + " ="
                                    + quote(userid) + ")");

            if (friend_list_en.size() > 0) {
                friend = toFriend(friend_list_en.get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return friend;
    }


    /**
     * 根据子女的登录标志取得好友
     * @return
     */
    public Friend getLocalFriendByChildrenAccount(String childrenAcctount) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        Friend entity = null;
        Context context = UxinApplication.getContext();
        try {
            db = AppDatabase.getInstance(context).getReadableDatabase();
            // Bind arguments need no quoting. A null account makes the binding throw
            // IllegalArgumentException, which the catch below turns into a null result.
            cursor = db.query(TABLE_NAME, null, COLUMN_CHILDREN_ACCOUNT + "=?", new String[]{childrenAcctount}, null, null, null);

            // Only the first matching row is read. The cursor includes all columns because the
            // projection is null, which fillFriendFromCursor requires.
            if (cursor.moveToNext()) {
                entity = new Friend();
                fillFriendFromCursor(cursor, entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entity;
    }

    /**
     * 根据用户名字取得对应的好友信息.
     * @param name 用户名
     * @return
     */
    public Friend getLocalFriendByName(String name) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        Friend entity = null;
        Context context = UxinApplication.getContext();
        try {
            db = AppDatabase.getInstance(context).getReadableDatabase();
            // Same pattern as the lookup by children account, but keyed on f_name; the cursor is
            // closed in finally on every path.
            cursor = db.query(TABLE_NAME, null, COLUMN_REGISTER_NAME + "=?", new String[]{name}, null, null, null);

            if (cursor.moveToNext()) {
                entity = new Friend();
                fillFriendFromCursor(cursor, entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entity;
    }

    /**
     * 删除不在组员表中的好友
     */
    public boolean deleteInvalidFriends(Context context) {
        try {
            // Removes friends with no membership row, so it must run after t_groupFriend is
            // filled. An empty t_groupFriend removes every friend. By SQL NOT IN rules, a NULL
            // f_id in t_groupFriend makes the condition unknown for every row, so nothing is
            // deleted.
            boolean result = AppDatabase.getInstance(context).sqlExecSQL("delete from t_friend where f_id not in (select distinct f_id from t_groupFriend)");
            if (result) {
                LogUtil.info((Object) "删除组员表无效数据成功");
            } else {
                LogUtil.error("删除组员表无效数据失败");
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.error("删除组员表无效数据失败");
            throw ex;
        }
    }

}
