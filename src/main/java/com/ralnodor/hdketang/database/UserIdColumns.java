/*
 * Holds the table name, the column name and the create statement for the one-column user id table.
 */
package com.ralnodor.hdketang.database;

public class UserIdColumns {
    public static final String TABLE_NAME = "t_user_id";

    public static final String COLUMN_USER_ID = "user_id";

    public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + " (_id integer " +
            "primary key autoincrement, " + COLUMN_USER_ID + " text not null);";

}
