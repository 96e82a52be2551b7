/*
 * Names the t_user_info table and its columns, and assembles the statement that creates it.
 * UserDbHelper uses these constants both to build the table and to add columns during upgrades.
 * Every column besides _id is declared as text, and only user_id is declared not null.
 */
package com.ralnodor.hdketang.database;

public class UserInfoColumns {
    public static final String TABLE_NAME = "t_user_info";

    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_SCHOOL_ID = "school_id";

    public static final String COLUMN_REGISTER_NAME = "register_name";
    public static final String COLUMN_REAL_NAME = "real_name";
    public static final String COLUMN_NICK_NAME = "nick_name";
    public static final String COLUMN_GENDER = "gender";
    public static final String COLUMN_HEADER_IMAGE_URL = "header_image_url";
    public static final String COLUMN_MOBILE = "mobile";
    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_SIGN = "sign";
    /**
     * The value is spelled with a capital S, so queries should use this constant rather than
     * retyping the name.
     */
    public static final String COLUMN_VERIFY_STATE = "verify_State";

    public static final String COLUMN_RELATION_ACCOUNT = "relation_account";
    public static final String COLUMN_PERMISSION_LEVEL = "permission_level";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_FLAG_OF_UPDATING = "flag_of_updating";
    public static final String COLUMN_P2P_MESSAGE_SYNC_AT = "p2p_message_sync_at";
    public static final String COLUMN_GROUP_MESSAGE_SYNC_AT = "group_message_sync_at";
    public static final String COLUMN_PUBLIC_MESSAGE_SYNC_AT = "public_message_sync_at";
    /**
     * This column and send_record_sync_at are added to existing tables by the version 7 step in
     * UserDbHelper.onUpgrade.
     */
    public static final String COLUMN_SCHOOL_NO_MSG_SYNC_AT = "school_no_msg_sync_at";
    public static final String COLUMN_SEND_RECORD_SYNC_AT = "send_record_sync_at";

    public static final String COLUMN_AREA_ID = "area_id";
    public static final String COLUMN_DOMAIN = "domain";

    public static final String COLUMN_REGISTE_FROM = "registe_from";

    /**
     * session_id is added by the version 4 upgrade step and notify_buy by the version 5 step.
     */
    public static final String COLUMN_SESSION_ID = "session_id";
    public static final String COLUMN_NOTIFY_BUY = "notify_buy";

    /**
     * Added by the version 6 upgrade step.
     */
    public static final String COLUMN_SUBJECT = "subject";

    /**
     * Already lists every column the upgrade steps add, so a freshly created table has the same
     * columns as one that has gone through every step.
     */
    public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + " (_id integer " +
            "primary key autoincrement, " + COLUMN_USER_ID + " text not null, " +
            COLUMN_REGISTER_NAME + " text, " + COLUMN_REAL_NAME + " text, " + COLUMN_NICK_NAME + " text, " + COLUMN_GENDER + " text, " +
            COLUMN_SCHOOL_ID + " text, " + COLUMN_HEADER_IMAGE_URL + " text, " + COLUMN_MOBILE + " text, "
            + COLUMN_PASSWORD + " text, " + COLUMN_SIGN + " text, " + COLUMN_VERIFY_STATE + " text, " + COLUMN_RELATION_ACCOUNT + " text, " + COLUMN_PERMISSION_LEVEL + " text, " +
            COLUMN_TYPE + " text, " + COLUMN_FLAG_OF_UPDATING + " text, " + COLUMN_AREA_ID + " text, " + COLUMN_DOMAIN + " text,  text, " + COLUMN_P2P_MESSAGE_SYNC_AT + " text, " +
            COLUMN_GROUP_MESSAGE_SYNC_AT+ " text, " +COLUMN_PUBLIC_MESSAGE_SYNC_AT+ " text, "  +
            COLUMN_SCHOOL_NO_MSG_SYNC_AT + " text, " + COLUMN_SEND_RECORD_SYNC_AT+ " text, " +
            COLUMN_SESSION_ID + " text, " + COLUMN_NOTIFY_BUY + " text, " + COLUMN_SUBJECT + " text, " +
            COLUMN_REGISTE_FROM + " text);";

}
