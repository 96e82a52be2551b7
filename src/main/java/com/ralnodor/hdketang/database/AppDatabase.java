/*
 * Provides one lazily created database access object built on the OrmHelper instance, plus a row
 * check for raw SQL and a release step. After release clears the instance, the next getInstance
 * call builds a new one over a fresh helper lookup.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;

import com.valrivel.common.orm.api.VcomDBO;
import com.valrivel.common.orm.api.VcomDatabaseHelper;

import java.util.List;

/**
 * 数据库操作
 *
 */
public class AppDatabase extends VcomDBO {
    private static AppDatabase instance;

    private AppDatabase(VcomDatabaseHelper helper) {
        super(helper);
    }


    /**
     * 单例
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            VcomDatabaseHelper helper = OrmHelper.getInstance(context);
            instance = new AppDatabase(helper);
        }
        return instance;
    }

    public boolean hasRows(String sql) {
        boolean hasRows = false;
        try {
            // Returns true when the raw query yields at least one row; any exception is printed
            // and reported as false.
            List<?> objects = instance.sqlQueryObjectList(sql);
            if(objects.size() > 0) {
                hasRows = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasRows;
    }

    public void release(Context context) {
        // Locks the same class monitor as the static synchronized getInstance, so release and
        // creation cannot interleave.
        synchronized (AppDatabase.class) {
            try {
                OrmHelper.getInstance(context).release();
                if (instance != null) {
                    instance = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
