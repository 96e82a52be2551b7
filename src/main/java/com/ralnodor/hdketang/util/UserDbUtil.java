/*
 * Keeps the logged-in user in a content provider with two tables. One table holds the current user
 * id, and the other holds full user rows keyed by user_id. Reads and updates first take the
 * user_id from the first row of the id table and then use it on the info table, so with an empty
 * id table they return null or write nothing. toContentValues and cursorToUser convert User to and
 * from the same column names, so a column rename must change both. Loading a user also copies the
 * stored domain URLs into the hosts in AppConfig.
 */
package com.ralnodor.hdketang.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.entity.User;
import com.valrivel.common.utils.GsonUtil;

public class UserDbUtil {

    /**
     * Table holding the current user's id.
     */
    private static final Uri userIdUri = Uri.parse("content://com.ralnodor.hdketang.db/t_user_id");
    /**
     * Table holding full user rows, matched by user_id.
     */
    private static final Uri userInfoUri = Uri.parse("content://com.ralnodor.hdketang.db/t_user_info");

    /**
     * 将User转换成ContentValues值
     * 
     * @param user
     * @return
     */
    public static ContentValues toContentValues(User user) {
        // Password, domain, the five sync times, notifyBuy and subject are added only when
        // present. In an update, an empty value for one of them leaves the stored column as it is
        // instead of blanking it.
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUserId());
        values.put("school_id", user.getSchool_id());
        values.put("register_name", user.getRegisterName());
        values.put("real_name", user.getRealName());
        values.put("nick_name", user.getNickName());
        values.put("gender", user.getGender());
        values.put("header_image_url", user.getHeader_image_url());
        values.put("mobile", user.getMobile());
        if (!TextUtils.isEmpty(user.getPassword())) {
            values.put("password", user.getPassword());
        }
        values.put("sign", user.getSign());
        values.put("verify_State", user.getVerifyState());
        values.put("relation_account", user.getRelation_account());
        values.put("permission_level", user.getPermissionLevel());
        values.put("type", user.getType());
        values.put("flag_of_updating", user.getFlag_of_updating());
        values.put("area_id", user.getArea_id());
        if (null != user.getDomain()) {
            // The Domain object is stored as a JSON string, and cursorToUser parses it back.
            values.put("domain", GsonUtil.toJson(user.getDomain()));
        }
        if (!TextUtils.isEmpty(user.getP2p_message_sync_at())) {
            values.put("p2p_message_sync_at", user.getP2p_message_sync_at());
        }
        if (!TextUtils.isEmpty(user.getGroup_message_sync_at())) {
            values.put("group_message_sync_at", user.getGroup_message_sync_at());
        }
        if (!TextUtils.isEmpty(user.getPublic_message_sync_at())) {
            values.put("public_message_sync_at", user.getPublic_message_sync_at());
        }
        if (!TextUtils.isEmpty(user.getSchool_no_msg_sync_at())) {
            values.put("school_no_msg_sync_at", user.getSchool_no_msg_sync_at());
        }
        if (!TextUtils.isEmpty(user.getSend_record_sync_at())) {
            values.put("send_record_sync_at", user.getSend_record_sync_at());
        }
        values.put("session_id", user.getSessionId());
        if (!TextUtils.isEmpty(user.notifyBuy)) {
            values.put("notify_buy", user.notifyBuy);
        }
        if (!TextUtils.isEmpty(user.getSubject())) {
            values.put("subject", user.getSubject());
        }
        return values;
    }

    /**
     * 查询当前用户id所在的cursor
     * 
     * @param cr
     * @return
     */
    private static Cursor queryUserIdCursor(ContentResolver cr) {
        // Returns every row of the id table, and callers read only the first.
        return cr.query(userIdUri, null, null, null, null);
    }

    /**
     * 获取当前已经登录的User
     * 
     * @param context
     * @return
     */
    public static User getCurrentUser(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = queryUserIdCursor(cr);
        User user = null;
        // A null cursor or an empty id table makes this return null.
        if (null != c) {
            if (c.moveToNext()) {
                String userId = getColumnString(c, "user_id");
                // The id cursor is closed before the second query, because c is reassigned to the
                // info cursor.
                c.close();
                c = cr.query(userInfoUri, null, "user_id=?", new String[] { userId }, null);
                // cursorToUser closes this cursor itself, and it returns null when no info row has
                // this id.
                user = cursorToUser(c);
            } else {
                c.close();
            }
        }
        return user;
    }

    /**
     * 将cursor中的字段转换成User对象
     * 
     * @param cursor
     * @return
     */
    private static User cursorToUser(Cursor cursor) {
        // Reads only the first row and always closes the cursor it is given, so callers must not
        // use the cursor afterwards. If a column is missing, the exception is logged and the
        // partly filled User is returned.
        User user = null;
        try {
            if (null != cursor && cursor.moveToNext()) {
                user = new User();
                user.setUserId(getColumnString(cursor, "user_id"));
                user.setRegisterName(getColumnString(cursor, "register_name"));
                user.setRealName(getColumnString(cursor, "real_name"));
                user.setNickName(getColumnString(cursor, "nick_name"));
                user.setGender(getColumnString(cursor, "gender"));
                user.setSchool_id(getColumnString(cursor, "school_id"));
                user.setHeader_image_url(getColumnString(cursor, "header_image_url"));
                user.setMobile(getColumnString(cursor, "mobile"));
                user.setPassword(getColumnString(cursor, "password"));
                user.setSign(getColumnString(cursor, "sign"));
                user.setVerifyState(getColumnString(cursor, "verify_State"));
                user.setRelation_account(getColumnString(cursor, "relation_account"));
                user.setPermissionLevel(getColumnString(cursor, "permission_level"));
                user.setType(getColumnString(cursor, "type"));
                user.setFlag_of_updating(getColumnString(cursor, "flag_of_updating"));
                user.setArea_id(getColumnString(cursor, "area_id"));
                String domain = getColumnString(cursor, "domain");
                // The stored domain JSON is parsed back with the same GsonUtil used in
                // toContentValues.
                Domain domainObj = GsonUtil.fromJson(domain, Domain.class);
                if (null != domainObj) {
                    user.setDomain(domainObj);
                    if (!TextUtils.isEmpty(domainObj.getApi_url())) {
                        // Each load of a user with a domain overwrites these global hosts: api_url
                        // goes to backupHost and lp_url goes to primaryHost.
                        AppConfig.backupHost = domainObj.getApi_url();
                    }
                    if (!TextUtils.isEmpty(domainObj.getLp_url())) {
                        AppConfig.primaryHost = domainObj.getLp_url();
                    }
                }
                user.setP2p_message_sync_at(getColumnString(cursor, "p2p_message_sync_at"));
                user.setGroup_message_sync_at(getColumnString(cursor, "group_message_sync_at"));
                user.setPublic_message_sync_at(getColumnString(cursor, "public_message_sync_at"));
                user.setSchool_no_msg_sync_at(getColumnString(cursor, "school_no_msg_sync_at"));
                user.setSend_record_sync_at(getColumnString(cursor, "send_record_sync_at"));
                user.setSessionId(getColumnString(cursor, "session_id"));
                user.notifyBuy = getColumnString(cursor, "notify_buy");
                user.setSubject(getColumnString(cursor, "subject"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * 从cursor中按照列名称获取文本值
     * 
     * @param cursor
     * @param columnName
     * @return
     */
    private static String getColumnString(Cursor cursor, String columnName) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, and
        // getString returns null for a SQL NULL value.
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * 插入User信息
     * 
     * @param cr
     * @param user
     */
    private static void insertUser(ContentResolver cr, User user) {
        ContentValues userValues = toContentValues(user);
        // Writes every column that toContentValues produced.
        cr.insert(userInfoUri, userValues);
    }

    /**
     * 插入UserId信息
     * 
     * @param cr
     * @param userId
     */
    private static void insertUserId(ContentResolver cr, String userId) {
        // An empty id throws before anything is written, so saveUser then writes neither table.
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("userId不能为空");
        } else {
            ContentValues values = new ContentValues();
            values.put("user_id", userId);
            cr.insert(userIdUri, values);
        }
    }

    /**
     * 保存用户信息, 覆盖已经存在的数据，所以userId一定要保持唯一性
     * 
     * @param context
     * @param user
     */
    public static void saveUser(Context context, User user) {
        if (null != user) {
            ContentResolver cr = context.getContentResolver();
            // The id row is written before the info row, and a null user throws instead.
            insertUserId(cr, user.getUserId());
            insertUser(cr, user);
        } else {
            throw new IllegalArgumentException("user不能为空");
        }
    }

    /**
     * 更新sessionId
     * 
     * @param context
     * @param sessionId
     */
    public static void updateSessionId(Context context, String sessionId) {
        // Writes session_id on the current user's row. Every exception inside the try, including
        // the IllegalArgumentException below and a null cursor, is logged and not passed to the
        // caller.
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = queryUserIdCursor(cr);
            if (cursor.moveToNext()) {
                String userId = getColumnString(cursor, "user_id");
                // Closed right after reading, and the finally block's isClosed check stops a
                // second close.
                cursor.close();
                if (!TextUtils.isEmpty(userId)) {
                    ContentValues values = new ContentValues();
                    values.put("session_id", sessionId);
                    cr.update(userInfoUri, values, "user_id=?", new String[] { userId });
                } else {
                    throw new IllegalArgumentException("userid不能为空");
                }
            } else {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 更新指定字段
     * 
     * @param context
     * @param columnName
     * @param fieldValue
     */
    private static void updateField(Context context, String columnName, String fieldValue) {
        // columnName goes straight into ContentValues, so it must be a real column of the info
        // table. If no id row exists, nothing is written.
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = queryUserIdCursor(cr);
            if (cursor.moveToNext()) {
                String userId = getColumnString(cursor, "user_id");
                cursor.close();
                if (!TextUtils.isEmpty(userId)) {
                    ContentValues values = new ContentValues();
                    values.put(columnName, fieldValue);
                    cr.update(userInfoUri, values, "user_id=?", new String[] { userId });
                } else {
                    throw new IllegalArgumentException("userid不能为空");
                }
            } else {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /***
     * 
     * 更新 提醒
     * 
     * @param context
     * @param bool
     */
    public static void updateNotifyBuy(Context context, boolean bool) {
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = queryUserIdCursor(cr);
            if (cursor.moveToNext()) {
                String userId = getColumnString(cursor, "user_id");
                cursor.close();
                if (!TextUtils.isEmpty(userId)) {
                    ContentValues values = new ContentValues();
                    // Stored as "1" or "0" text in the notify_buy column.
                    values.put("notify_buy", bool ? "1" : "0");
                    cr.update(userInfoUri, values, "user_id=?", new String[] { userId });
                } else {
                    throw new IllegalArgumentException("userid不能为空");
                }
            } else {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 将所有用户信息数据完全删除,注意，使用此方法会将所有相关信息都删除，请慎用
     * 
     * @param context
     */
    public static void clearUsers(Context context) {
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // Deletes only the rows of the id table and leaves the info rows. getCurrentUser then
            // returns null.
            cr.delete(userIdUri, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 更新当前用户信息
     * 
     * @param context
     * @param user
     */
    public static void updateUser(Context context, User user) {
        // Rewrites the current user's row with the passed user. A null user or a missing id fails
        // inside the try and is only logged.
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = queryUserIdCursor(cr);
            if (cursor.moveToNext()) {
                String userId = getColumnString(cursor, "user_id");
                cursor.close();
                if (!TextUtils.isEmpty(userId)) {
                    // The id on the passed user, empty or not, is replaced with the current id, so
                    // the row key stays the same. The passed User object is modified.
                    if (!userId.equals(user.getUserId())) {
                        user.setUserId(userId);
                    }
                    // Optional fields that are empty are left out, so their stored values stay
                    // unchanged.
                    ContentValues values = toContentValues(user);
                    cr.update(userInfoUri, values, "user_id=?", new String[] { userId });
                } else {
                    throw new IllegalArgumentException("userid不能为空");
                }
            } else {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 更新subject
     * 
     * @param context
     * @param subject
     */
    public static void updateSubject(Context context, String subject) {
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = queryUserIdCursor(cr);
            if (cursor.moveToNext()) {
                String userId = getColumnString(cursor, "user_id");
                cursor.close();
                if (!TextUtils.isEmpty(userId)) {
                    ContentValues values = new ContentValues();
                    // Unlike toContentValues, this writes subject even when it is empty or null.
                    values.put("subject", subject);
                    cr.update(userInfoUri, values, "user_id=?", new String[] { userId });
                } else {
                    throw new IllegalArgumentException("userid不能为空");
                }
            } else {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public static String getSchoolNoMsgSyncAt(Context context) {
        // Each call runs both provider queries through getCurrentUser.
        User user = getCurrentUser(context);
        return user.getSchool_no_msg_sync_at();
    }

    public static void setP2pMessageSyncAt(Context context, String seconds) {
        // The text is stored as given. With no current id row, nothing is written.
        updateField(context, "p2p_message_sync_at", seconds);
    }

    public static void setGroupMessageSyncAt(Context context, String seconds) {
        updateField(context, "group_message_sync_at", seconds);
    }

    public static void setPublicMessageSyncAt(Context context, String seconds) {
        updateField(context, "public_message_sync_at", seconds);
    }

    public static void setSchoolNoMsgSyncAt(Context context, String seconds) {
        updateField(context, "school_no_msg_sync_at", seconds);
    }

    public static void setSendRecordSyncAt(Context context, String seconds) {
        updateField(context, "send_record_sync_at", seconds);
    }
}
