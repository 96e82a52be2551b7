/*
 * Opens one SQLite database per signed-in user and keeps a single process-wide helper for it.
 * getInstance builds the helper the first time, naming the file after the user current at that
 * moment. release closes it, so the next getInstance reopens under whoever is then signed in.
 * onUpgrade first runs the DatabaseMigration steps whose trigger table or column state is found,
 * calls createMissingTables as onCreate does, and then adds any column that columnExists reports
 * absent.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralnodor.hdketang.entity.AdertisingItem;
import com.ralnodor.hdketang.entity.AppItemState;
import com.ralnodor.hdketang.entity.AppNewState;
import com.ralnodor.hdketang.entity.Favorites;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.LBS_Message;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.SignedItem;
import com.ralnodor.hdketang.entity.SnSchool;
import com.ralnodor.hdketang.entity.SnSendmessagelog;
import com.ralnodor.hdketang.entity.StudentInfo;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.entity.TemplateGroup;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.ThemeLike;
import com.ralnodor.hdketang.entity.Topic;
import com.ralnodor.hdketang.entity.TopicComment;
import com.ralnodor.hdketang.entity.TopicLike;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.orm.api.VcomDatabaseHelper;

/**
 * 本地主数据库（每个登录用户一个, 见 databaseName）的 ORMLite 帮助类，单例
 *
 * onCreate builds every table of the current schema: the ORMLite entity tables and the raw SQL
 * tables t_friend, t_group, t_groupFriend and t_recommand_type. onUpgrade brings any older file
 * up to the same schema with the DatabaseMigration steps, each of which tolerates a step that
 * was already applied, and then creates whatever table is still missing.
 */
public class OrmHelper extends VcomDatabaseHelper {

    /**
     * Raising this runs onUpgrade on existing installs.
     */
    public static final int DATABASE_VERSION = 47;

    /** ORMLite 实体表 */
    static final Class<?>[] ENTITY_TABLES = {
            Message.class, MessageTheme.class, HWContent.class, ThemeComment.class, ThemeLike.class,
            Topic.class, TopicComment.class, TopicLike.class, SnSchool.class, SnSendmessagelog.class,
            SignedItem.class, TemplateGroup.class, TemplateContent.class, AdertisingItem.class,
            Favorites.class, StudentInfo.class, AppItemState.class, AppNewState.class, LBS_Message.class
    };

    /**
     * Read and replaced only in code synchronized on OrmHelper.class, since getInstance is static
     * synchronized and release locks the class.
     */
    private static OrmHelper instance;
    /**
     * The context given to the constructor, which getInstance makes the application context when
     * one is available; it is kept for migration steps that take a Context.
     */
    private final Context context;

    private OrmHelper(Context context) {
        super(context, databaseName(context), DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The signed-in user's own database (its id before AppConfig.databaseName), so that the next
     * account on the phone neither sees this one's messages nor takes its contacts for its own
     * (sign-in syncs contacts only when t_groupFriend is empty; each user keeps its own sync times
     * in t_user_info); AppConfig.databaseName while no one is signed in.
     */
    private static String databaseName(Context context) {
        User user = UserDbUtil.getCurrentUser(context);
        // Example: a user whose id is 1024 gets the file 1024_ followed by AppConfig.databaseName.
        // A null user or an empty id uses AppConfig.databaseName alone.
        return user == null || TextUtils.isEmpty(user.getUserId()) ? AppConfig.databaseName
                : user.getUserId() + "_" + AppConfig.databaseName;
    }

    public static synchronized OrmHelper getInstance(Context context) {
        // The user is read only here, when the helper is first built. Signing in as someone else
        // keeps the old file open until release clears the instance.
        if (instance == null) {
            // The application context is preferred, so the singleton does not hold on to an
            // Activity; the given context is used if it returns none.
            instance = new OrmHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public static OrmHelper getHelper(Context context) {
        return getInstance(context);
    }

    /**
     * Closes the database and forgets the instance; the next getInstance opens it again.
     */
    public synchronized void release() {
        // The field is cleared only while it still points to this helper, so releasing a stale
        // helper leaves a newer one in place.
        close();
        synchronized (OrmHelper.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        Logger.logInfo("database create: " + getDatabaseName());
        createMissingTables(db, connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Logger.logInfo("database upgrade oldVersion: " + oldVersion + "| newVersion: " + newVersion);
        DatabaseMigration migration = new DatabaseMigration();
        // 旧版消息表迁移到 message 等新表
        if (tableExists(db, "t_msg")) {
            migration.migrateMessageTables(db);
        }
        // A t_friend without children_account has the old layout, and upgradeFriendTables rebuilds
        // it.
        if (tableExists(db, "t_friend") && !columnExists(db, "t_friend", "children_account")) {
            migration.upgradeFriendTables(db);
        }
        if (tableExists(db, "t_xitongtuijian") && !columnExists(db, "t_xitongtuijian", "is_sign")) {
            // A failure here is printed, and the upgrade goes on with the remaining steps.
            try {
                migration.upgradeSignedItem(context, db);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Tables created here already carry the current schema, so the column checks below find
        // their columns present and skip them.
        createMissingTables(db, connectionSource);
        // 新增列（已存在的列只打印错误）
        if (!columnExists(db, "message_theme", "submitter_id")) {
            migration.createAppNewStateTable(context, db);
        }
        if (!columnExists(db, "hw_content", "class_info")) {
            migration.addHwContentColumns(context, db);
        }
        if (!columnExists(db, "hw_content", "is_all_post")) {
            migration.createTemplateTablesAndAddPost(db);
        }
        if (!columnExists(db, "t_group", "teacher_in_charge")) {
            migration.addTeacherInChargeColumn(db);
        }
        if (!columnExists(db, "t_group", "yjt_group_id")) {
            migration.addYjtGroupIdColumn(db);
        }
        if (!columnExists(db, "message_theme", "is_all_post_read")) {
            migration.addAllPostReadColumn(db);
        }
        if (!columnExists(db, "hw_content", "batch_id")) {
            migration.addBatchIdColumn(db);
        }
        if (!columnExists(db, "message_theme", "extension_field")) {
            migration.addThemeExtensionField(db);
        }
        if (!columnExists(db, "t_friend", "children_account")) {
            migration.addChildrenAccountColumn(db);
        }
        if (!columnExists(db, "hw_content", "is_cuijiao")) {
            migration.addCuijiaoColumn(db);
        }
        if (!columnExists(db, "favorites_list", "message_json")) {
            migration.addMessageJsonColumn(db);
        }
    }

    /**
     * A failing entity table is logged and the loop goes on, so one class does not block the
     * others. The raw SQL tables are checked first because GroupFriendDao's statement, for one, is
     * a plain create table.
     */
    private void createMissingTables(SQLiteDatabase db, ConnectionSource connectionSource) {
        for (Class<?> table : ENTITY_TABLES) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, table);
            } catch (Exception e) {
                Logger.logError("create table failed: " + table.getSimpleName() + " " + e);
            }
        }
        createIfMissing(db, FriendDao.TABLE_NAME, FriendDao.CREATE_TABLE_SQL);
        createIfMissing(db, GroupDao.TABLE_NAME, GroupDao.CREATE_TABLE_SQL);
        createIfMissing(db, GroupFriendDao.TABLE_NAME, GroupFriendDao.CREATE_TABLE_SQL);
        createIfMissing(db, RecommendMessageDao.TABLE_NAME, RecommendMessageDao.CREATE_TABLE_SQL);
    }

    private static void createIfMissing(SQLiteDatabase db, String table, String createSql) {
        if (!tableExists(db, table)) {
            db.execSQL(createSql);
        }
    }

    static boolean tableExists(SQLiteDatabase db, String table) {
        // The name is bound as a parameter, and a count above zero means the table exists.
        Cursor cursor = db.rawQuery("select count(*) from sqlite_master where type='table' and name=?", new String[]{table});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    static boolean columnExists(SQLiteDatabase db, String table, String column) {
        if (!tableExists(db, table)) {
            return true; // nothing to alter: the table is created with the full schema
        }
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                // Compared ignoring case, as SQLite treats column names.
                if (column.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            // No column of the table matched, so the caller applies its step.
            return false;
        } finally {
            cursor.close();
        }
    }
}
