/*
 * Builds a database file in an older shape at the path the app uses: one table with three columns,
 * one row and schema version 40. It then opens that file through OrmHelper, and opening makes the
 * helper upgrade it. The test checks that two columns and two tables were added and that the old
 * row's text survived.
 */
package com.ralnodor.hdketang.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnodor.hdketang.util.AppConfig;
import com.valrivel.common.BaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * An install with an older local database keeps its rows and gets the columns and tables the
 * current code reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class OrmHelperUpgradeTest {

    @After
    public void closeDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        AppDatabase.getInstance(context).release(context);
    }

    @Test
    public void upgradeKeepsRowsAndAddsColumnsAndTables() {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath(AppConfig.databaseName);
        // The databases folder may not exist yet, and creating it lets openOrCreateDatabase write
        // the file there.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table hw_content (message_id varchar primary key, message_type integer, text varchar)");
        old.execSQL("insert into hw_content (message_id, message_type, text) values ('h1', 7, 'old homework')");
        // A nonzero user version that is older than the helper's own makes SQLiteOpenHelper run
        // its upgrade path instead of onCreate when the file is opened.
        old.setVersion(40);
        // The file is closed before the helper opens it, so the two connections never hold it at
        // once.
        old.close();

        SQLiteDatabase db = OrmHelper.getInstance(context).getWritableDatabase();

        assertTrue(OrmHelper.columnExists(db, "hw_content", "is_cuijiao"));
        assertTrue(OrmHelper.columnExists(db, "hw_content", "is_all_post"));
        assertTrue(OrmHelper.tableExists(db, "message_theme"));
        assertTrue(OrmHelper.tableExists(db, GroupFriendDao.TABLE_NAME));
        // The old row's text must come back unchanged, which shows the upgrade changed the table
        // in place and did not drop it.
        Cursor cursor = db.rawQuery("select text from hw_content where message_id = ?", new String[]{"h1"});
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals("old homework", cursor.getString(0));
        } finally {
            cursor.close();
        }
    }
}
