/*
 * Creates and migrates the two user tables on a plain SQLiteOpenHelper, with table and column
 * names taken from UserIdColumns and UserInfoColumns. onCreate builds both tables from scratch.
 * When upgrading from below version 4, onUpgrade drops and rebuilds everything. Otherwise it walks
 * one version at a time from oldVersion to newVersion, adding each step's columns to t_user_info
 * with ALTER TABLE.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDbHelper extends SQLiteOpenHelper {
    public UserDbHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private void addSubjectColumn(SQLiteDatabase db) {
        String update_sql = "alter table " + UserInfoColumns.TABLE_NAME+" add column "+ UserInfoColumns.COLUMN_SUBJECT + " text";
        db.execSQL(update_sql);
    }

    private void addSyncColumns(SQLiteDatabase db) {
        String update_sql = "alter table " + UserInfoColumns.TABLE_NAME+" add column "+ UserInfoColumns.COLUMN_SCHOOL_NO_MSG_SYNC_AT + " text";
        db.execSQL(update_sql);
        update_sql = "alter table " + UserInfoColumns.TABLE_NAME+" add column "+ UserInfoColumns.COLUMN_SEND_RECORD_SYNC_AT+ " text";
        db.execSQL(update_sql);
    }


    private void addNotifyBuyColumn(SQLiteDatabase db) {
        String add_sql = "alter table " + UserInfoColumns.TABLE_NAME+" add column "+ UserInfoColumns.COLUMN_NOTIFY_BUY+ " text";
        db.execSQL(add_sql);
    }

    private void addSessionIdColumn(SQLiteDatabase db) {
        String add_sql = "alter table " + UserInfoColumns.TABLE_NAME+" add column "+ UserInfoColumns.COLUMN_SESSION_ID+ " text";
        db.execSQL(add_sql);
    }


    public void createTables(SQLiteDatabase db) {
        // Builds the same statement as UserIdColumns.CREATE_TABLE_SQL, written out inline.
        String create_user_id_table_sql = "create table " + UserIdColumns.TABLE_NAME + " (_id integer primary key autoincrement, "+UserIdColumns.COLUMN_USER_ID+" text not null);";
        db.execSQL(create_user_id_table_sql);

        String create_user_info_table_sql = UserInfoColumns.CREATE_TABLE_SQL;
        db.execSQL(create_user_info_table_sql);
    }

    public void dropTables(SQLiteDatabase db) {
        // IF EXISTS lets the drop run even when either table is missing.
        String drop_user_id_table_sql = "DROP TABLE IF EXISTS " + UserIdColumns.TABLE_NAME;
        db.execSQL(drop_user_id_table_sql);

        String drop_user_info_table_sql = "DROP TABLE IF EXISTS " + UserInfoColumns.TABLE_NAME;
        db.execSQL(drop_user_info_table_sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    //数据库版本升级，每个版本号的变更都需在此处添加代码
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rebuilding discards all stored user data when upgrading from these versions.
        if (oldVersion < 4) {
            dropTables(db);
            createTables(db);
            // 重建的表已包含所有列
            return;
        }

        int start = oldVersion;
        // Each case applies the change that moves start to start+1. For example, upgrading from 5
        // to 8 runs cases 5, 6 and 7, adding notify_buy, then subject, then the two sync columns.
        // A version with no case just advances.
        while(start < newVersion) {
            switch(start) {
                case 4:
                    // SQLite rejects ADD COLUMN for a column that already exists, so each step
                    // must run only once on a given database.
                    addSessionIdColumn(db);
                    break;
                case 5:
                    addNotifyBuyColumn(db);
                    break;
                case 6:
                    addSubjectColumn(db);
                    break;
                case 7:
                    addSyncColumns(db);
                    break;
            }
            start++;
        }
    }
}
