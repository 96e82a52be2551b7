/*
 * Stores, reads and reshapes the group records of the local t_group table through AppDatabase,
 * turning raw row maps keyed by column name into Group or FriendGroup entities. The current user's
 * role, compared with AppConfig's default role, decides which group types are read, how members
 * are counted and which extra teacher groups are added to lists. saveFixedGroups is the bulk write
 * path: inside one transaction it clears non-'CG' data, inserts or updates each group, and then
 * writes every member into t_friend and t_groupFriend with compiled statements. Most queries are
 * built by joining strings, and values pass through toSqlLiteral before they go into the SQL. The
 * group id "-2" marks a virtual teacher group that createTeacherGroup and getAllGroups build and
 * that countMembers handles on its own branch.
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
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.GoupContent;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PinyinUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 用户组成员操作类
 */
public class GroupDao {

    public static final String TABLE_NAME = "t_group";//表名
    /**
     * 组ID
     */
    public static final String COLUMN_GROUP_ID = "g_id";
    /**
     * 组名
     */
    public static final String COLUMN_GROUP_NAME = "g_name";
    /**
     * 拥有者
     */
    public static final String COLUMN_CREATOR_ID = "creator_id";
    /**
     * 创建时间
     */
    public static final String COLUMN_CREATED_AT = "created_at";
    /**
     * 成员数量
     */
    public static final String COLUMN_MEMBERS_COUNT = "members_count";
    /**
     * 头像
     */
    public static final String COLUMN_HEADER_IMAGE_URL = "header_image_url";
    /**
     * 设置名称
     */
    public static final String COLUMN_SET_NAME = "set_name";
    /**
     * Written by insertGroup and updateGroup and read back by both row mappers.
     */
    public static final String COLUMN_SAVE = "save";
    public static final String COLUMN_IS_NEW = "is_new";
    /**
     * 排序
     */
    public static final String COLUMN_SORT = "sort";
    /**
     * Holds the type codes that the queries in this class compare against, such as 'GG' (class
     * groups), 'TG', 'CG', 'PG', 'SG', 'RG' and 'DG'; FriendGroup carries this value in its
     * userType field.
     */
    public static final String COLUMN_GROUP_TYPE = "group_type";
    /**
     * The next three names are used both in CREATE_TABLE_SQL and as map keys in parseGroups, so
     * changing one renames the column and the lookup together.
     */
    private static String COLUMN_SCHOOL_ID = "schoolid";
    private static String COLUMN_GRADE_ID = "gradeid";
    private static String COLUMN_CLASS_ID = "classid";
    public static final String COLUMN_TEACHER_IN_CHARGE = "teacher_in_charge";
    /**
     * Copied onto entities by both row mappers and by convertToFriendGroups; getYjtGroupIds and
     * getGroupIdsByYjtId join these values into comma lists.
     */
    public static final String COLUMN_YJT_GROUP_ID = "yjt_group_id";

    /**
     * 建表
     */
    public static final String CREATE_TABLE_SQL = "create table t_group (_id integer primary key autoincrement, "
            + COLUMN_GROUP_ID + " text not null, "
            + COLUMN_GROUP_NAME + " text, "
            + COLUMN_CREATOR_ID + " text, "
            + COLUMN_MEMBERS_COUNT + " text, "
            + COLUMN_HEADER_IMAGE_URL + " text, "
            + COLUMN_CREATED_AT + " text, "
            + COLUMN_SET_NAME + " text, "
            + COLUMN_SAVE + " text, "
            + COLUMN_IS_NEW + " text, "
            + COLUMN_SORT + " text,"
            + COLUMN_SCHOOL_ID + " text,"
            + COLUMN_GRADE_ID + " text,"
            + COLUMN_CLASS_ID + " text,"
            + COLUMN_TEACHER_IN_CHARGE + " text,"
            + COLUMN_YJT_GROUP_ID + " text,"
            + COLUMN_GROUP_TYPE + " text);";


    /**
     * Maps each row map to a FriendGroup, copying nine fields; group_type, school, grade and class
     * ids and sort are not copied. An empty list gives an empty Group, and any failure, including
     * a null list, is printed and rethrown to the caller.
     */
    private Group<FriendGroup> toFriendGroup(List<ArrayMap> datas) {
        Group<FriendGroup> friendGroups = new Group<FriendGroup>();
        FriendGroup friendGroup;
        try {
            for (ArrayMap data : datas) {
                friendGroup = new FriendGroup();
                friendGroup.setGroupId((String) data.get("g_id"));
                friendGroup.setGroupName((String) data.get("g_name"));
                friendGroup.setCreatorId((String) data.get("creator_id"));
                friendGroup.setMembersCount((String) data.get("members_count"));
                friendGroup.setCreatedAt((String) data.get("created_at"));
                friendGroup.setHeaderImageUrl((String) data.get("header_image_url"));
                friendGroup.setSetName((String) data.get("set_name"));
                friendGroup.setSave((String) data.get("save"));
                friendGroup.yjt_group_id = (String) data.get("yjt_group_id");
                friendGroups.add(friendGroup);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return friendGroups;
    }


    /**
     * Turns a name into its pinyin through the PinyinUtil singleton; the result fills the sort
     * column for groups and the sort field for friends.
     */
    private String toSortKey(String realName) {
        PinyinUtil pinyinUtil = PinyinUtil.getInstance();
        return pinyinUtil.getPinyin(realName);
    }

    /**
     * String.valueOf turns null into the text null, and sqlEscapeString wraps the value in single
     * quotes and doubles any inner quote, so O'Neil becomes 'O''Neil' and can be appended straight
     * into a WHERE clause.
     */
    private static String toSqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Starts from the passed flag and ANDs in each delete result, so it returns true only if the
     * flag and every delete are true. Rows typed 'CG' survive in both branches. An exception is
     * printed and false is returned.
     */
    private boolean clearGroupData(Context context, boolean hasError) {
        // The flag is combined with the non-short-circuit &, so every delete still runs after an
        // earlier one has returned false.
        boolean deleted = hasError;
        try {
            // Default-role users go through the three DAO delete methods; other users clear
            // t_groupFriend and t_friend with direct SQL.
            if (UserDbUtil.getCurrentUser(context).getType().equals(AppConfig.getInstance().getDefaultRole())) {
                deleted = deleted & new GroupDao().deleteInvalidGroups(context);
                deleted = deleted & new GroupFriendDao().deleteInvalidGroupFriends(context);
                deleted = deleted & new FriendDao().deleteInvalidFriends(context);
            } else {
                deleted = deleted & new GroupDao().deleteInvalidGroups(context);
                deleted = deleted & AppDatabase.getInstance(context).sqlExecSQL("delete from t_groupFriend where user_type!='CG'");
                deleted = deleted & AppDatabase.getInstance(context).sqlExecSQL("delete from t_friend where user_type!='CG'");
            }
        } catch (Exception e) {
            e.printStackTrace();
            deleted = false;
        }
        return deleted;
    }

    /**
     * Builds a Group from each row, including type and school, grade and class ids, which
     * toFriendGroup leaves out. Failures are printed and swallowed, so a bad row ends the loop and
     * returns the groups parsed so far; a null list returns an empty Group.
     */
    private Group<Group> parseGroups(Context context, List<ArrayMap> arrayMaps) {
        Group<Group> groups = new Group<Group>();
        Group group;
        try {
            ArrayMap map;
            int size = arrayMaps.size();
            for (int i = 0; i < size; i++) {
                group = new Group();
                map = arrayMaps.get(i);
                group.setCREATEID((String) map.get("creator_id"));
                group.setCREATETIME((String) map.get("created_at"));
                group.setGROUPID((String) map.get("g_id"));
                group.setGROUPNAME((String) map.get("g_name"));
                group.setGROUPTYPE((String) map.get("group_type"));
                group.setHEADIMAGEURL((String) map.get("header_image_url"));
                group.setSave((String) map.get("save"));
                group.setSCHOOLID((String) map.get(COLUMN_SCHOOL_ID));
                group.setGRADEID((String) map.get(COLUMN_GRADE_ID));
                group.setCLASSID((String) map.get(COLUMN_CLASS_ID));
                group.yjt_group_id = (String) map.get("yjt_group_id");
                groups.add(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groups;
    }

    /**
     * 获得群组用户数
     *
     * @param groupId
     * @param type
     * @return
     */
    public int countMembers(Context context, String groupId, String type) {
        // Chooses a count query by case: "-2" counts every default-role friend except the current
        // user. Otherwise, for a default-role user, a 'GG' group counts its parent-role members
        // and other types count default-role members. For other users, 'TG' counts default-role
        // members and other types count student-role members. The current user is excluded in
        // every case except that last one.
        List<ArrayMap> arrayMaps = null;
        int count = 0;
        try {
            if (groupId.equals("-2")) {
                arrayMaps = AppDatabase.getInstance(context).sqlQueryObjectList("select count(*) from t_friend where user_type='"
                        + AppConfig.getInstance().getDefaultRole() + "'" + " and f_id!=" + toSqlLiteral(UserDbUtil.getCurrentUser(context).getUserId()));
            } else {
                if (UserDbUtil.getCurrentUser(context).getType().equals(AppConfig.getInstance().getDefaultRole())) {
                    if (type.equals("GG")) {//班组
                        String sql = "select count(*) from  t_friend as friend,t_groupFriend as friendgroup where friend.f_id=friendgroup.f_id"
                                + " and friendgroup.g_id=" + toSqlLiteral(groupId) + " and friendgroup.user_type='" + AppConfig.getInstance().getParentRole() + "'";
                        sql += " and friend.f_id!=" + toSqlLiteral(UserDbUtil.getCurrentUser(context).getUserId());
                        arrayMaps = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
                    } else {
                        arrayMaps = AppDatabase.getInstance(context).sqlQueryObjectList("select count(*) from"
                                + " t_friend as friend,t_groupFriend as friendgroup where friend.f_id=friendgroup.f_id"
                                + " and friendgroup.g_id=" + toSqlLiteral(groupId) + " and friendgroup.user_type='"
                                + AppConfig.getInstance().getDefaultRole() + "' and friend.f_id!=" + toSqlLiteral(UserDbUtil.getCurrentUser(context).getUserId()));
                    }
                } else {
                    if (type.equals("TG")) {//教师班组
                        arrayMaps = AppDatabase.getInstance(context).sqlQueryObjectList("select count(*) from"
                                + " t_friend as friend,t_groupFriend as friendgroup where friend.f_id=friendgroup.f_id"
                                + " and friendgroup.g_id=" + toSqlLiteral(groupId) + " and friendgroup.user_type='"
                                + AppConfig.getInstance().getDefaultRole() + "' and friend.f_id!="
                                + toSqlLiteral(UserDbUtil.getCurrentUser(context).getUserId()));
                    } else {
                        arrayMaps = AppDatabase.getInstance(context).sqlQueryObjectList("select count(*) from"
                                + " t_friend as friend,t_groupFriend as friendgroup where friend.f_id=friendgroup.f_id"
                                + " and friendgroup.g_id=" + toSqlLiteral(groupId) + " and friendgroup.user_type='"
                                + AppConfig.getInstance().getStudentRole() + "'");
                    }
                }
            }
            // The column has no alias, so the row map key is the literal text count(*); an
            // aggregate always gives one row. Any failure, including a null groupId or type,
            // yields 0.
            count = DateUtil2.toInt((String) arrayMaps.get(0).get("count(*)"));
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }

        return count;
    }

    /**
     * Renames groups by id inside one transaction and returns how many list entries matched at
     * least one row; with three entries of which two ids exist, it returns 2.
     */
    public long updateGroupNames(Context context, List<GoupContent> cGroups) {
        String tag = TABLE_NAME;
        String tip = tag + "表更新";
        long num = 0;
        SQLiteDatabase db = null;
        try {
            int size = cGroups.size();
            Logger.logInfo(tag + "表开始更新，共有" + size + "条记录");
            db = AppDatabase.getInstance(context).getReadableDatabase();
            db.beginTransaction();

            GoupContent content;
            ContentValues values;
            for (int i = 0; i < size; i++) {
                content = cGroups.get(i);
                values = new ContentValues();
                values.put(COLUMN_GROUP_NAME, content.getGroup_name());
                // The group id is bound through the ? placeholder, so it needs no manual escaping.
                int count = db.update(TABLE_NAME, values, COLUMN_GROUP_ID
                        + "=?", new String[]{content.getGroup_id()});
                // num goes up once per entry even when the id matches several rows, since g_id
                // carries no unique constraint.
                if (count > 0) {
                    num++;
                }
            }
            Logger.logInfo(tip + "成功，共更新了" + num + "条记录");
            // This is marked only after the whole loop, so an exception in any update leaves the
            // finally block to roll back every rename before the exception is rethrown.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logError(tip + "失败");
            e.printStackTrace();
            throw e;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return num;
    }

    /**
     * Returns the first matching row as a column-to-value map.
     */
    public ArrayMap<String, String> getGroupRow(Context context, String groupId) {
        String where = " where " + COLUMN_GROUP_ID + "=" + toSqlLiteral(groupId);

        try {
            int i = DateUtil2.toInt(groupId);
            if (i > 0) {
                where = " where " + COLUMN_GROUP_ID + "=" + toSqlLiteral(groupId);
            }
            List<ArrayMap> datas = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + where);
            // An empty result makes get(0) throw, and the catch turns that into null, so callers
            // get null both for a missing group and for a failed query.
            if (datas != null) {
                return datas.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the distinct teacher_in_charge values of 'GG' groups from the application context's
     * database and uses only the first one returned.
     */
    public Friend getTeacherInCharge() {
        Cursor query = null;
        Friend friend;
        try {
            SQLiteDatabase readableDatabase = AppDatabase.getInstance(UxinApplication.getContext()).getReadableDatabase();
            query = readableDatabase.query(true, "t_group", new String[]{COLUMN_TEACHER_IN_CHARGE}, "group_type=?", new String[]{"GG"}, null, null, null, null);
            String teacherName;
            if (query.moveToNext()) {
                int index = query.getColumnIndex(COLUMN_TEACHER_IN_CHARGE);
                teacherName = query.getString(index);
                // An empty or null name skips the lookup; otherwise FriendDao finds the local
                // friend by that name, and the finally block closes the cursor on every path.
                if (!TextUtils.isEmpty(teacherName)) {
                    friend = new FriendDao().getLocalFriendByName(teacherName);
                    return friend;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (query != null) query.close();
        }
        return null;
    }


    /**
     * Changes the passed Group objects in place, adding 教师 to each name, setting type 'TG' and
     * marking them virtual, then converts them to FriendGroups. Callers that converted the same
     * objects earlier keep their original values, because conversion copies fields into new
     * objects.
     */
    public Group<FriendGroup> toTeacherGroups(Group<Group> rawGroups) {
        Group<Group> toTransformGroups = new Group();
        for (Group group : rawGroups) {
            group.setGROUPNAME(group.getGROUPNAME() + "教师");
            group.setGROUPTYPE("TG");
            group.setVirtualGroup(true);
            group.setCreateTeacherGroupForClass(true);
            group.setCLASSID(group.getCLASSID());
            group.setGROUPID(group.getGROUPID());//将班级ID作为标识
            toTransformGroups.add(group);
        }
        return convertToFriendGroups(toTransformGroups, "教师");
    }

    /**
     * Copies id, name, school, grade and class ids, type (into userType), header url, virtual flag
     * and yjt id into new FriendGroup objects, one per input group and in the same order; creator,
     * member count, save and set name are not copied.
     */
    public Group<FriendGroup> convertToFriendGroups(Group<Group> groups, String description) {
        Group<FriendGroup> friendGroups = new Group<FriendGroup>();
        FriendGroup friendGroup;
        Group group;
        int size = groups.size();
        for (int i = 0; i < size; i++) {
            friendGroup = new FriendGroup();
            group = groups.get(i);

            friendGroup.setGroupId(group.getGROUPID());
            friendGroup.setGroupName(group.getGROUPNAME());
            friendGroup.setSchool_id(group.getSCHOOLID());
            friendGroup.setGrade_id(group.getGRADEID());
            friendGroup.setClass_id(group.getCLASSID());
            friendGroup.setUserType(group.getGROUPTYPE());
            friendGroup.setHeaderImageUrl(group.getHEADIMAGEURL());
            friendGroup.setVirtualGroup(group.isVirtualGroup());
            friendGroup.yjt_group_id = group.yjt_group_id;
            friendGroups.add(friendGroup);
        }
        return friendGroups;
    }


    /**
     * Joins the names of the 'GG' groups, each followed by a space, so two classes give names
     * ending in a trailing space. If getClassGroups returns null, the loop throws and the method
     * returns an empty string.
     */
    public String getGroupNames(Context context) {
        String grops = "";
        try {

            Group<Group> cls = getClassGroups(context);
            for (Group temp : cls) {
                grops = grops + temp.getGROUPNAME() + " ";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return grops;
    }

    /**
     * 按年级、班级排序获取群组列表
     * @param context
     * @param groupDao
     * @return
     */
    public List<FriendGroup> getGroupList(Context context, GroupDao groupDao) {
        // Skips 'CG' and 'PG' groups and sorts by grade and then class as integers; casting
        // matters because text order would put grade "10" before "9".
        Group<Group> groups = groupDao.queryGroups(context, " where "+COLUMN_GROUP_TYPE+"!='CG'"+" and "+COLUMN_GROUP_TYPE+"!='PG'"+" order by cast("+COLUMN_GRADE_ID+
                                                           " as int),cast("+COLUMN_CLASS_ID+" as int) asc");
        // The class entries are converted before toTeacherGroups changes the same Group objects,
        // so they keep their original names and types.
        List<FriendGroup> friendGroups = groupDao.convertToFriendGroups(groups,"");
        List<FriendGroup> teacherGroups;
        int size;
        // Users without the default role get one teacher entry per class, added after all class
        // entries; default-role users get only the single virtual "-2" teacher group at the end.
        if(!UserDbUtil.getCurrentUser(context).getType().equals(AppConfig.getInstance().getDefaultRole())) {//不是教师
            teacherGroups = new GroupDao().toTeacherGroups(groups);
            size = teacherGroups.size();
            for(int i = 0; i < size; i++) {
                friendGroups.add(teacherGroups.get(i));
            }
        }
        else {
            FriendGroup teacherGroup = createTeacherGroup(context);
            friendGroups.add(teacherGroup);
        }
        return friendGroups;
    }

    /**
     * Overwrites every column except g_id, which is the match key, and is_new; sort is recomputed
     * from the new name. Returns false when no row has that id, and rethrows failures.
     */
    public boolean updateGroup(Context context, FriendGroup friendGroup) {
        boolean toReturn = true;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_GROUP_NAME, friendGroup.getGroupName());
            values.put(COLUMN_GROUP_TYPE, friendGroup.getUserType());
            values.put(COLUMN_CREATOR_ID, friendGroup.getCreatorId());
            values.put(COLUMN_MEMBERS_COUNT, friendGroup.getMembersCount());
            values.put(COLUMN_CREATED_AT, friendGroup.getCreatedAt());
            values.put(COLUMN_SORT, toSortKey(friendGroup.getGroupName()));
            values.put(COLUMN_HEADER_IMAGE_URL, friendGroup.getHeaderImageUrl());
            values.put(COLUMN_SET_NAME, friendGroup.getSetName());
            values.put(COLUMN_SAVE, friendGroup.getSave());
            values.put(COLUMN_SCHOOL_ID, friendGroup.getSchool_id());
            values.put(COLUMN_GRADE_ID, friendGroup.getGrade_id());
            values.put(COLUMN_CLASS_ID, friendGroup.getClass_id());
            values.put(COLUMN_TEACHER_IN_CHARGE, friendGroup.teacher_in_charge);
            values.put(COLUMN_YJT_GROUP_ID, friendGroup.yjt_group_id);
            long nums = AppDatabase.getInstance(context).sqlUpdate(TABLE_NAME, values, COLUMN_GROUP_ID + "=?", new String[]{String.valueOf(friendGroup.getGroupId())});
            if (nums == 0) toReturn = false;
            Logger.logInfo("update state:" + toReturn);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return toReturn;
    }

    /**
     * Inserts or updates each group depending on groupExists. The results of the insert and update
     * calls are not checked, so true only means the list was non-empty and nothing threw. A null
     * or empty list logs and returns false, which makes saveFixedGroups skip its commit.
     */
    public boolean saveOrUpdateGroups(Context context, Group<FriendGroup> friendGroups) {
        boolean toReturn = false;
        try {
            if (friendGroups == null || friendGroups.size() == 0) {
                LogUtil.e("群组信息为空!");
            } else {
                FriendGroup group;
                for (FriendGroup fGroup : friendGroups) {
                    group = fGroup;
                    if (groupExists(context, group.getGroupId())) {
                        updateGroup(context, group);
                    } else {
                        insertGroup(context, group);
                    }
                }
                toReturn = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return toReturn;
    }


    /**
     * Returns the first row for the id as a FriendGroup, or null when there is none; unlike
     * getGroupRow, query failures are rethrown.
     */
    public FriendGroup getFriendGroupById(Context context, String id) {
        String where = " where " + COLUMN_GROUP_ID + "=" + toSqlLiteral(id);
        FriendGroup group = null;
        try {
            int i = DateUtil2.toInt(id);
            if (i > 0) {
                where = " where " + COLUMN_GROUP_ID + "=" + toSqlLiteral(id);
            }
            List<ArrayMap> datas = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + where);
            Group<FriendGroup> friendGroups = toFriendGroup(datas);
            if (friendGroups.size() > 0) {
                group = friendGroups.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return group;
    }

    /**
     * Joins the yjt ids of the 'GG' groups with commas and trims the last comma, so ids a and b
     * give "a,b". A null id is added as the text null, and a failure returns whatever was built
     * before it.
     */
    public String getYjtGroupIds(Context context) {
        String ids = "";
        try {
            Group<Group> cls = getClassGroups(context);
            for (Group temp : cls) {
                ids = ids + temp.yjt_group_id + ",";
            }
            if (ids.endsWith(",")) {
                ids = ids.substring(0, ids.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  ids;
    }


    /**
     * 插入一组
     *
     * @param friendGroup
     */
    public boolean insertGroup(Context context, FriendGroup friendGroup) {
        // Writes every column except is_new and does not check for an existing id. Since g_id is
        // not unique in the schema, callers check groupExists first to avoid duplicate rows. A -1
        // row id from sqlInsert reports failure as false.
        boolean isSave = true;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_GROUP_ID, friendGroup.getGroupId());
            values.put(COLUMN_GROUP_NAME, friendGroup.getGroupName());
            values.put(COLUMN_CREATOR_ID, friendGroup.getCreatorId());
            values.put(COLUMN_MEMBERS_COUNT, friendGroup.getMembersCount());
            values.put(COLUMN_SORT, toSortKey(friendGroup.getGroupName()));
            values.put(COLUMN_CREATED_AT, friendGroup.getCreatedAt());
            values.put(COLUMN_HEADER_IMAGE_URL, friendGroup.getHeaderImageUrl());
            values.put(COLUMN_SET_NAME, friendGroup.getSetName());
            values.put(COLUMN_SCHOOL_ID, friendGroup.getSchool_id());
            values.put(COLUMN_GRADE_ID, friendGroup.getGrade_id());
            values.put(COLUMN_CLASS_ID, friendGroup.getClass_id());
            values.put(COLUMN_GROUP_TYPE, friendGroup.getUserType());
            values.put(COLUMN_SAVE, friendGroup.getSave());
            values.put(COLUMN_TEACHER_IN_CHARGE, friendGroup.teacher_in_charge);
            values.put(COLUMN_YJT_GROUP_ID, friendGroup.yjt_group_id);
            long row = AppDatabase.getInstance(context).sqlInsert(TABLE_NAME, null, values);
            if (row == -1) isSave = false;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return isSave;
    }


    /**
     * 保存固定分组数组并返回是否成功
     *
     * @param friendsGroups
     */
    public boolean saveFixedGroups(Context context, Group<FriendGroup> friendsGroups) throws DBError {
        // Runs clear, upsert and member writes in order inside one transaction.
        // setTransactionSuccessful is called only when every step reported true, so an empty group
        // list or a failed delete lets the finally block roll back, and the method returns false.
        boolean toReturn = true;
        SQLiteDatabase db = null;
        try {
            Logger.logInfo("处理固定群组，开始:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            db = AppDatabase.getInstance(context).getWritableDatabase();
            db.beginTransaction();//开启事务
            // true is passed as the starting flag, so the result depends only on the deletes
            // themselves.
            toReturn = toReturn & clearGroupData(context, toReturn);
            toReturn = toReturn & new GroupDao().saveOrUpdateGroups(context, friendsGroups);
            if (toReturn) {
                // Member writes report no result; any exception they throw reaches the catch and
                // becomes a DBError.
                saveGroupFriends(context, friendsGroups);
                db.setTransactionSuccessful();
                Logger.logInfo("处理固定群组，结束:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DBError("无数据或服务不可达");
        } finally {
            // The inTransaction check keeps endTransaction from being called when the database
            // could not be opened or the transaction never began.
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }

        return toReturn;
    }


    /**
     * 保存一个分组：已存在则只改名，不存在则插入一行（只有组ID和组名）。
     */
    public boolean saveGroup(Context context, String groupId, String groupName) {
        // groupExists reports true when its own query fails, so in that case this takes the rename
        // path.
        if (groupExists(context, groupId)) {
            return updateGroupName(context, groupId, groupName);
        }
        FriendGroup friendGroup = new FriendGroup();
        friendGroup.setGroupId(groupId);
        friendGroup.setGroupName(groupName);
        return insertGroup(context, friendGroup);
    }

    /**
     * Changes only the name; sort is not recomputed here, unlike updateGroup. The result is
     * whatever sqlExecSQL reports, and failures are rethrown.
     */
    public boolean updateGroupName(Context context, String id, String newName) {
        try {
            // 转义单引号，避免名称破坏SQL语句
            String nameValue = newName == null ? "null" : DatabaseUtils.sqlEscapeString(newName);
            // With id 12 and name A'B, this runs update t_group set g_name='A''B' where g_id='12'.
            String sql = "update " + TABLE_NAME + " set " + COLUMN_GROUP_NAME + "=" + nameValue + " where " + COLUMN_GROUP_ID + "=" + toSqlLiteral(id);
            return AppDatabase.getInstance(context).sqlExecSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the 'GG' groups, or null when queryGroups fails.
     */
    public Group<Group> getClassGroups(Context context) {
        String where = " where " + COLUMN_GROUP_TYPE + "=" + "'GG'";
        Group<Group> groups = null;
        try {
            groups = queryGroups(context, where);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groups;
    }

    /**
     * Inserts or updates one group and replaces its membership list in a single transaction,
     * turning any failure into a DBError after the rollback.
     */
    public void saveGroupWithFriends(Context context, FriendGroup friendGroup) throws DBError {
        SQLiteDatabase db = null;
        try {
            db = AppDatabase.getInstance(context).getWritableDatabase();
            db.beginTransaction();

            if (groupExists(context, friendGroup.getGroupId())) {
                updateGroup(context, friendGroup);
            } else {
                insertGroup(context, friendGroup);
            }
            Group<Friend> friends = friendGroup.getFriends();
            if (friends == null || friends.size() == 0) {
                db.setTransactionSuccessful();
                // Returning from inside the try still runs the finally block, which commits
                // because success was already marked.
                return;
            }
            FriendDao friendDao = new FriendDao();
            GroupFriendDao groupFriendDao = new GroupFriendDao();
            Friend friend;
            int size = friends.size();

            // Old memberships are deleted only when new friends are given, so a group saved with
            // no friends keeps its existing member rows.
            AppDatabase.getInstance(context).sqlExecSQL("delete from t_groupFriend where g_id=" + toSqlLiteral(friendGroup.getGroupId()));
            for (int i = 0; i < size; i++) {
                friend = friends.get(i);
                // The pinyin sort key is set on the friend object before both inserts, so the
                // friend row and the membership row store the same value.
                friend.setSort(toSortKey(friend.getRealName()));
                friendDao.insertFriend(context, friend);
                groupFriendDao.insertGroupFriend(context, friendGroup, friend);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new DBError(e);
        } finally {
            if (null != db) db.endTransaction();
        }
    }


    /**
     * Writes the members of every group in three compiled statements, each reused for every row
     * with its parameters bound again. Friends of 'GG' groups go through insert or replace;
     * friends of other groups use a plain insert. Membership rows always use insert or replace.
     */
    public void saveGroupFriends(Context context, Group<FriendGroup> friendGroups) {
        FriendGroup group;
        FriendDao dao = new FriendDao();
        GroupFriendDao groupFriendDao = new GroupFriendDao();
        DatabaseMigration o = new DatabaseMigration();
        String[]
                fColumns = new String[]{
                "f_id",
                "f_name",
                "real_name",
                "sex",
                "header_image_url",
                "mobile",
                "sign",
                "sort",
                "user_type",
                "school_id",
                "children_account"};
        String[]
                gfColumns = new String[]{
                "g_id",
                "f_id",
                "f_name",
                "real_name",
                "user_type",
                "sort",
                "header_image_url"};
        // Each statement has as many placeholders as its column array has names: eleven for
        // t_friend and seven for t_groupFriend.
        String sql_friend = "insert into t_friend (" + o.joinColumns(fColumns) + ") values (?,?,?,?,?,?,?,?,?,?,?)";
        String insert_replace_friend = "insert or replace into t_friend (" + o.joinColumns(fColumns) + ") values (?,?,?,?,?,?,?,?,?,?,?)";
        String sql_groupFriend = "insert or replace  into t_groupFriend (" + o.joinColumns(gfColumns) + ") values (?,?,?,?,?,?,?)";
        Friend friend;
        Group<Friend> friends;
        int fSize, size = friendGroups.size();
        SQLiteDatabase db = AppDatabase.getInstance(context).getWritableDatabase();
        // SQLiteStatement.bindString throws IllegalArgumentException on null, so every bound
        // friend field must be non-null or the whole batch stops.
        SQLiteStatement fstatement = db.compileStatement(insert_replace_friend);
        SQLiteStatement statement = db.compileStatement(sql_friend);
        SQLiteStatement gfStatement = db.compileStatement(sql_groupFriend);
        try {
        for (int i = 0; i < size; i++) {
            group = friendGroups.get(i);
            friends = group.getFriends();
            if (friends == null || friends.size() == 0) {
                continue;
            }
            fSize = friends.size();
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            Logger.logInfo("处理固定群组:" + "name=" + group.getGroupName() + "size=" + fSize + "--" + date);
            // nullToEmpty lets a group with no type fall through to the plain insert branch
            // instead of throwing.
            boolean isGG = DateUtil2.nullToEmpty(group.getUserType()).equals("GG");
            for (int j = 0; j < fSize; j++) {
                friend = friends.get(j);
                friend.setSort(toSortKey(friend.getRealName()));//设置排序字段
                if (isGG) {
                    fstatement.bindString(1, friend.getUserId());
                    fstatement.bindString(2, friend.getRegisterName());
                    fstatement.bindString(3, friend.getRealName());
                    fstatement.bindString(4, friend.getGender());
                    fstatement.bindString(5, friend.getHeader_image_url());
                    fstatement.bindString(6, friend.getMobile());
                    fstatement.bindString(7, friend.getSign());
                    fstatement.bindString(8, friend.getSort());
                    fstatement.bindString(9, friend.getType());
                    fstatement.bindString(10, friend.getSchool_id());
                    fstatement.bindString(11, friend.getChildren_account());
                    if (friend.getRealName().indexOf("王小明的家长") != -1) {
                        System.out.println("stop");
                    }
                    dao.executeStatement(context, fstatement);
                } else {
                    statement.bindString(1, friend.getUserId());
                    statement.bindString(2, friend.getRegisterName());
                    statement.bindString(3, friend.getRealName());
                    statement.bindString(4, friend.getGender());
                    statement.bindString(5, friend.getHeader_image_url());
                    statement.bindString(6, friend.getMobile());
                    statement.bindString(7, friend.getSign());
                    statement.bindString(8, friend.getSort());
                    statement.bindString(9, friend.getType());
                    statement.bindString(10, friend.getSchool_id());
                    statement.bindString(11, friend.getChildren_account());
                    dao.executeStatement(context, statement);
                }

                // One membership row is written per friend per group, so a friend in two groups
                // gets two t_groupFriend rows.
                gfStatement.bindString(1, group.getGroupId());
                gfStatement.bindString(2, friend.getUserId());
                gfStatement.bindString(3, friend.getRegisterName());
                gfStatement.bindString(4, friend.getRealName());
                gfStatement.bindString(5, friend.getType());
                gfStatement.bindString(6, friend.getSort());
                gfStatement.bindString(7, friend.getHeader_image_url());
                groupFriendDao.executeStatement(context, gfStatement);

            }
        }
        } finally {
            // The finally block closes all three statements even when a bind or an execute throws.
            fstatement.close();
            statement.close();
            gfStatement.close();
        }
    }


    /**
     * Starts at true, so a failed query reports the group as present and callers then update
     * instead of inserting.
     */
    public boolean groupExists(Context context, String groupId) {
        boolean isExists = true;
        try {
            String sql = "select " + COLUMN_GROUP_ID + " from " + TABLE_NAME + " where " + COLUMN_GROUP_ID + "=" + toSqlLiteral(groupId);
            isExists = AppDatabase.getInstance(context).hasRows(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExists;
    }


    /**
     * Builds the virtual teacher entry with id "-2", which countMembers recognises; its type is
     * set to the default role so it matches teacher friends.
     */
    protected FriendGroup createTeacherGroup(Context context) {
        FriendGroup friendGroup = new FriendGroup();
        friendGroup.setGroupId("-2");
        friendGroup.setVirtualGroup(true);
        friendGroup.setHeaderImageUrl("default");
        friendGroup.setUserType(AppConfig.getInstance().getDefaultRole());
        friendGroup.setGroupName("教师组");
        return friendGroup;
    }

    /**
     * Joins the g_id of every group with the given yjt id, so rows 3 and 7 give "3,7"; no match or
     * a failure gives an empty string.
     */
    public String getGroupIdsByYjtId(Context context, String yjtId) {
        String ids = "";
        try {
            List<ArrayMap> arrayMaps = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + " where " + COLUMN_YJT_GROUP_ID + "=" + toSqlLiteral(yjtId));
            Group<Group> groups = parseGroups(context, arrayMaps);
            for (int i = 0; i < groups.size(); i++) {
                ids = ids + groups.get(i).getGROUPID() + ",";
            }
            if (ids.endsWith(",")) {
                ids = ids.substring(0, ids.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Returns the first group with the id, or null when there is none; every failure is dropped
     * without logging and also gives null.
     */
    public Group findGroupById(Context context, String groupId) {
        Group group = null;
        try {
            List<ArrayMap> arrayMaps = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + " where " + COLUMN_GROUP_ID + "=" + toSqlLiteral(groupId));
            if (arrayMaps.size() > 0) {
                Group<Group> groups = parseGroups(context, arrayMaps);
                group = groups.get(0);
            }
        } catch (Exception e) {

        }
        return group;
    }

    /**
     * Finds the distinct grade ids of groups that are not 'CG' or 'PG'; a NULL grade fails the !=
     * '' test under SQL null logic, so it is left out. Grades {"3"} return "3", while {"3","4"} or
     * none return an empty string.
     */
    public String getSingleGradeId(Context context) {
        try {
            String where = " where " + COLUMN_GROUP_TYPE + "!='CG'"+" and "+COLUMN_GROUP_TYPE+"!='PG'"+" and "+COLUMN_GRADE_ID+"!=''";
            List<ArrayMap> arrayMaps = AppDatabase.getInstance(context).sqlQueryObjectList("select distinct "+COLUMN_GRADE_ID+" from " + TABLE_NAME + where);
            if (arrayMaps.size() == 1) {
                return DateUtil2.objectToString(arrayMaps.get(0).get(COLUMN_GRADE_ID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Default-role users read 'SG', 'GG', 'PG' and 'RG' groups, then get 'DG' groups and one "-2"
     * teacher entry added. Other users read 'PG', 'GG' and 'TG' groups, then get a renamed teacher
     * copy of each. Failures are rethrown.
     */
    public Group<FriendGroup> getAllGroups(Context context) {
        Group<FriendGroup> groups = new Group();
        Group<FriendGroup> classFriendGroups;
        Group<FriendGroup> orgFriendGroups;
        Group<FriendGroup> teacherGroups;
        try {
            String where = UserDbUtil.getCurrentUser(context).getType().equals(AppConfig.getInstance().getDefaultRole())
                    ? " where " + COLUMN_GROUP_TYPE + "=" + "'SG'" + " or " + COLUMN_GROUP_TYPE + "=" + "'GG'"
                    + " or " + COLUMN_GROUP_TYPE + "=" + "'PG'"+" or "+COLUMN_GROUP_TYPE +"=" + "'RG'"
                    : " where " + COLUMN_GROUP_TYPE + "=" + "'PG'" + " or " + COLUMN_GROUP_TYPE + "=" + "'GG'"
                    + " or " + COLUMN_GROUP_TYPE + "=" + "'TG'";
            // A null result from queryGroups makes the next conversion throw, which reaches the
            // rethrow below.
            Group<Group> rawGroups = queryGroups(context, where);
            classFriendGroups = convertToFriendGroups(rawGroups, "我的班级");
            for (FriendGroup friendGroup : classFriendGroups) {
                groups.add(friendGroup);
            }
            if (UserDbUtil.getCurrentUser(context).getType().equals(AppConfig.getInstance().getDefaultRole())) {
                List<ArrayMap> orgs = AppDatabase.getInstance(context).sqlQueryObjectList(
                        "select * from " + TABLE_NAME + " where  "
                                + COLUMN_GROUP_TYPE + "=" + "'DG'"
                );
                Group<Group> orgGroups = parseGroups(context, orgs);
                orgFriendGroups = convertToFriendGroups(orgGroups, "机构");
                for (FriendGroup friendGroup : orgFriendGroups) groups.add(friendGroup);
                Group<Group> groupsTeacherGroup = new Group();
                // This "-2" entry is built from a bare Group, so unlike createTeacherGroup its
                // type and header are left unset.
                Group group = new Group();
                group.setGROUPNAME("教师组");
                group.setGROUPID("-2");
                groupsTeacherGroup.add(group);
                teacherGroups = convertToFriendGroups(groupsTeacherGroup, "教师");
                for (FriendGroup friendGroup : teacherGroups) groups.add(friendGroup);
            } else {
                Group<Group> groups1 = new Group();
                // Changes rawGroups in place after classFriendGroups has already copied them, so
                // the class entries keep their names while the added copies carry 教师 and the
                // default-role type.
                for (Group group : rawGroups) {
                    group.setGROUPNAME(group.getGROUPNAME() + "教师");
                    group.setGROUPTYPE(AppConfig.getInstance().getDefaultRole());
                    groups1.add(group);
                }
                teacherGroups = convertToFriendGroups(groups1, "教师");
                for (FriendGroup friendGroup : teacherGroups) groups.add(friendGroup);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return groups;
    }

    /**
     * The where text is appended straight after the table name, so it must begin with a space or
     * be empty. Any failure returns null without logging.
     */
    public Group<Group> queryGroups(Context context, String where) {
        List<ArrayMap> datas;
        Group<Group> groups = null;
        try {
            boolean isStudent = !UserDbUtil.getCurrentUser(context).getType().equals(AppConfig.getInstance().getDefaultRole());
            if (isStudent) {
                datas = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + where);
            } else {
                datas = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + where);
            }
            groups = parseGroups(context, datas);
        } catch (Exception e) {
        }
        return groups;
    }

    /**
     * Returns true only when at least one row was removed, so an already empty table gives false.
     */
    public boolean deleteAllGroups(Context context) {
        try {
            int result = AppDatabase.getInstance(context).sqlDelete(TABLE_NAME, null, null);
            Logger.logInfo("delete number:" + result);
            return result == 0 ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The id is bound through a placeholder, and the result is false when no row had that id.
     */
    public boolean deleteGroup(Context context, String groupId) {
        try {
            String where = COLUMN_GROUP_ID + "=?";
            int row = AppDatabase.getInstance(context).sqlDelete(TABLE_NAME, where, new String[]{String.valueOf(groupId)});
            Logger.logInfo("delete row:" + row);
            return row == 0 ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads the name from the first matching row, or returns null when there is none; failures are
     * rethrown.
     */
    public String getGroupName(Context context, String groupId) {
        try {
            String where = " where " + COLUMN_GROUP_ID + "=" + toSqlLiteral(groupId);
            List<ArrayMap> datas = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + where);
            Group<FriendGroup> friendGroups = toFriendGroup(datas);
            if (friendGroups.size() > 0) {
                return friendGroups.get(0).getGroupName();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Removes every group whose type differs from 'CG'; rows with a NULL group_type fail the !=
     * test under SQL null logic and are kept.
     */
    public boolean deleteInvalidGroups(Context context) {
        boolean deleted = false;
        String tableName = TABLE_NAME;
        try {
            String sql = "delete from " + tableName + " where " + COLUMN_GROUP_TYPE + "!=" + "'CG'";
            deleted = AppDatabase.getInstance(context).sqlExecSQL(sql);
            if (deleted) {
                Logger.logInfo("删除组员表无效数据成功");
            } else {
                Logger.logError("删除组员表无效数据失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("删除组员表无效数据失败");
            throw e;
        }
        return deleted;
    }


    /**
     * Takes the school id of the first getGroupList entry, which is the lowest grade and class.
     * For a default-role user with no class groups, that first entry is the virtual teacher group,
     * whose school id createTeacherGroup never sets.
     */
    public String getSchoolId(Context context) {
        GroupDao groupDao = new GroupDao();
        List<FriendGroup> groups = groupDao.getGroupList(context, groupDao);
        String schoolId = "";
        if (groups != null && groups.size() > 0) {
            schoolId = groups.get(0).getSchool_id();
        }
        return schoolId;
    }

    /**
     * Returns the set_name of the first matching row, or null when there is none; failures are
     * rethrown.
     */
    public String getSetName(Context context, String groupId) {
        try {
            String where = " where " + COLUMN_GROUP_ID + "=" + toSqlLiteral(groupId);
            List<ArrayMap> datas = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + where);
            Group<FriendGroup> friendGroups = toFriendGroup(datas);
            if (friendGroups.size() > 0) {
                return friendGroups.get(0).getSetName();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Returns the header image url of the first matching row, or null when there is none; failures
     * are rethrown.
     */
    public String getHeaderImageUrl(Context context, String groupId) {
        try {
            String where = " where " + COLUMN_GROUP_ID + "=" + toSqlLiteral(groupId);
            List<ArrayMap> datas = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + where);
            Group<FriendGroup> friendGroups = toFriendGroup(datas);
            if (friendGroups.size() > 0) {
                return friendGroups.get(0).getHeaderImageUrl();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

}
