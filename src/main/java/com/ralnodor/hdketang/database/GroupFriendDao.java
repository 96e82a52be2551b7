package com.ralnodor.hdketang.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.ArrayMap;

import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组成员关系表 t_groupFriend 操作类，一行为一个 (g_id, f_id) 成员关系
 */
public class GroupFriendDao {

    public static final String TABLE_NAME = "t_groupFriend";
    public static final String COLUMN_GROUP_ID = "g_id";
    public static final String COLUMN_FRIEND_ID = "f_id";
    public static final String COLUMN_FRIEND_NAME = "f_name";
    public static final String COLUMN_REAL_NAME = "real_name";
    public static final String COLUMN_USER_TYPE = "user_type";
    public static final String COLUMN_SORT = "sort";
    public static final String COLUMN_HEADER_IMAGE_URL = "header_image_url";

    /**
     * 建表（与 DatabaseMigration.upgradeFriendTables 重建的结构一致）
     */
    public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "("
            + COLUMN_GROUP_ID + " text not null, "
            + COLUMN_FRIEND_ID + " text not null, "
            + COLUMN_FRIEND_NAME + " text, "
            + COLUMN_REAL_NAME + " text, "
            + COLUMN_USER_TYPE + " text, "
            + COLUMN_SORT + " text, "
            + COLUMN_HEADER_IMAGE_URL + " text, "
            + "constraint id primary key (" + COLUMN_GROUP_ID + "," + COLUMN_FRIEND_ID + "))";

    /**
     * Drops memberships whose group is no longer in t_group. True when the statement ran.
     */
    public boolean deleteInvalidGroupFriends(Context context) {
        return AppDatabase.getInstance(context).sqlExecSQL("delete from " + TABLE_NAME + " where "
                + COLUMN_GROUP_ID + " not in (select distinct " + GroupDao.COLUMN_GROUP_ID + " from "
                + GroupDao.TABLE_NAME + ")");
    }

    /**
     * Runs one bound statement; a failing row is printed and skipped so the batch goes on.
     */
    public void executeStatement(Context context, SQLiteStatement stmt) {
        try {
            stmt.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds or replaces the membership of friend in group.
     */
    public void insertGroupFriend(Context context, FriendGroup group, Friend friend) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_GROUP_ID, group.getGroupId());
        values.put(COLUMN_FRIEND_ID, friend.getUserId());
        values.put(COLUMN_FRIEND_NAME, friend.getRegisterName());
        values.put(COLUMN_REAL_NAME, friend.getRealName());
        values.put(COLUMN_USER_TYPE, friend.getType());
        values.put(COLUMN_SORT, friend.getSort());
        values.put(COLUMN_HEADER_IMAGE_URL, friend.getHeader_image_url());
        AppDatabase.getInstance(context).getWritableDatabase()
                .insertWithOnConflict(TABLE_NAME, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes one member from one group. True when a row was deleted.
     */
    public boolean removeGroupFriend(Context context, String groupId, String userId) {
        int count = AppDatabase.getInstance(context).sqlDelete(TABLE_NAME,
                COLUMN_GROUP_ID + "=? and " + COLUMN_FRIEND_ID + "=?", new String[]{groupId, userId});
        return count > 0;
    }

    /**
     * Rows of t_groupFriend (as read by sqlQueryObjectList) to FriendGroup entries, one per
     * membership: group id, member id, names, type and avatar.
     */
    public List<FriendGroup> toFriendGroups(List<ArrayMap> rows) {
        List<FriendGroup> result = new ArrayList<>();
        if (rows == null) {
            return result;
        }
        for (ArrayMap row : rows) {
            FriendGroup fg = new FriendGroup();
            fg.setGroupId((String) row.get(COLUMN_GROUP_ID));
            fg.setUserId((String) row.get(COLUMN_FRIEND_ID));
            fg.setUserName((String) row.get(COLUMN_FRIEND_NAME));
            fg.setRealName((String) row.get(COLUMN_REAL_NAME));
            fg.setUserType((String) row.get(COLUMN_USER_TYPE));
            fg.setHeaderImageUrl((String) row.get(COLUMN_HEADER_IMAGE_URL));
            result.add(fg);
        }
        return result;
    }
}
