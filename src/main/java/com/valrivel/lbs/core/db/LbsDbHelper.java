/*
 * Holds the ORMLite schema for the watch/card module as one lazily opened singleton over a single
 * SQLite file. TABLES lists every entity, and both onCreate and onUpgrade walk it. onUpgrade drops
 * every table in TABLES, then calls onCreate to rebuild them empty, so stored data does not
 * survive a version change.
 */
package com.valrivel.lbs.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralnodor.hdketang.entity.LBS_Message;
import com.valrivel.common.orm.api.VcomDatabaseHelper;
import com.valrivel.lbs.datafactory.table.CircleAreaTable;
import com.valrivel.lbs.datafactory.table.FamilyNum;
import com.valrivel.lbs.datafactory.table.MianDaRao;
import com.valrivel.lbs.datafactory.table.MuteModeTable;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.SettingResultTable;
import com.valrivel.lbs.datafactory.table.WhiteList;

import java.sql.SQLException;

/**
 * 学生卡/手表模块的本地数据库：卡片用户、亲情号、白名单、勿扰时段、围栏、设置结果与和孩子的聊天消息。
 */
public class LbsDbHelper extends VcomDatabaseHelper {
    private static final String TAG = "LbsDbHelper";
    private static final String DATABASE_NAME = "vcom_lbs.sqlite";
    /**
     * Raising this runs onUpgrade, which drops and recreates every table below.
     */
    private static final int DATABASE_VERSION = 1;

    /** Every table of this database, in creation order. */
    static final Class<?>[] TABLES = {
            PingAnTongUserTable.class, FamilyNum.class, WhiteList.class, MuteModeTable.class,
            MianDaRao.class, CircleAreaTable.class, SettingResultTable.class, LBS_Message.class
    };

    /**
     * This is built by getInstance and closed and cleared by release. Both are synchronized on the
     * class.
     */
    private static LbsDbHelper instance;

    private LbsDbHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    public static synchronized LbsDbHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no shorter-lived context.
            instance = new LbsDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Closes the database and forgets the instance, so the next getInstance opens it again.
     */
    public static synchronized void release() {
        if (instance != null) {
            // close comes before the field is cleared, so the next getInstance opens a fresh
            // helper on the same file.
            instance.close();
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists leaves existing tables alone, so this loop can run again
            // after a partial drop. A failure throws IllegalStateException and aborts opening the
            // database.
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            Log.e(TAG, "create tables failed", e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(TAG, "upgrade " + oldVersion + " -> " + newVersion);
        try {
            for (Class<?> table : TABLES) {
                // With ignoreErrors true, a table that does not exist is skipped instead of
                // failing. Any other failure is logged, and onCreate still runs.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            Log.e(TAG, "drop tables failed", e);
        }
        // Tables are recreated empty, so every stored row is lost across an upgrade.
        onCreate(db, connectionSource);
    }
}
