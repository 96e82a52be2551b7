/*
 * Singleton helper for the file database, a fixed-name SQLite file at version 2 built on
 * VcomDatabaseHelper. It hands table work back to FileDbOperator, which in turn wraps this helper.
 * On creation it makes the FileInfo table, and both upgrade and downgrade drop and recreate that
 * table, losing all stored content. closeDatabase closes the shared instance and clears it, so the
 * next getInstance opens a new one.
 */
package com.ralnodor.hdketang.database.filedb.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.ralnodor.hdketang.database.filedb.entity.FileInfo;
import com.ralnodor.hdketang.util.FileLogger;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.orm.api.VcomDatabaseHelper;

public class FileDbHelper extends VcomDatabaseHelper {


    /**
     * Raising this value triggers onUpgrade, which drops all FileInfo rows.
     */
    private static int DATABASE_VERSION = 2;
    private static String DEFAULT_FILE_DB_NAME = "vcomdefaultquanjufile";
    private static FileDbHelper INSTANCE;
    private Context context;

    private FileDbHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, databaseVersion);
        this.context = context;
    }


    public static FileDbHelper getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (FileDbHelper.class) {
                // The file name is fixed, so every caller shares one database.
                String file_db_name = DEFAULT_FILE_DB_NAME + "_alexandsam.sqlite";
                INSTANCE = new FileDbHelper(context, file_db_name, DATABASE_VERSION);
            }
        }


        // Logs the database name on every call, not only when the instance is created.
        FileLogger.writeLog("DBO getInstance \u4f7f\u7528\u6570\u636e\u5e93\uff1a" + DEFAULT_FILE_DB_NAME + "_alexandsam.sqlite");
        return INSTANCE;
    }

    public void closeDatabase() {
        try {
            // Returns the existing shared instance unless it has already been cleared.
            FileDbHelper temp = FileDbHelper.getInstance(context);
            temp.close();//关闭数据库
            INSTANCE = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTablesReady(SQLiteDatabase db) {
    }


    public  void createFileInfoTable(SQLiteDatabase db){
        // Creates the table through the FileDbOperator singleton rather than through the database
        // handle passed in.
        FileDbOperator.getInstance(context).createTable(FileInfo.class);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        System.out.println("database===========database create");
        createFileInfoTable(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.logInfo((Object) ("database onDowngrade: " + oldVersion + "| newVersion: " + newVersion));

        //版本降低时重建表
        FileDbOperator.getInstance(context).dropTable(FileInfo.class);
        FileDbOperator.getInstance(context).createTable(FileInfo.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Logger.logInfo((Object) ("database upgrade oldVersion: " + oldVersion + "| newVersion: " + newVersion));

        FileDbOperator.getInstance(context).dropTable(FileInfo.class);
        FileDbOperator.getInstance(context).createTable(FileInfo.class);
    }
}
