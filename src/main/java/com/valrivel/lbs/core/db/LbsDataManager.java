/*
 * Adds card-user-scoped queries on top of VcomDBO's generic operations. Each lookup fetches an
 * ORMLite DAO from the LbsDbHelper singleton and filters on the user's userId and cardid.
 * SQLException is caught and logged, and the method returns null or an empty list instead of
 * throwing. The instance is a lazily built singleton tied to one helper. release closes that
 * helper, and the next getInstance builds a new manager over a new helper.
 */
package com.valrivel.lbs.core.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.valrivel.common.orm.api.VcomDBO;
import com.valrivel.lbs.datafactory.table.FamilyNum;
import com.valrivel.lbs.datafactory.table.MuteModeTable;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.SettingResultTable;
import com.valrivel.lbs.datafactory.table.WhiteList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 学生卡/手表模块的数据访问：通用的增删改查来自 VcomDBO，这里加上按卡片用户查找各表的方法。
 * 所有查询都限定在一个卡片用户（userId + cardid）之下。
 */
public class LbsDataManager extends VcomDBO {
    private static final String TAG = "LbsDataManager";
    /**
     * This is set by getInstance and cleared by release. Both are synchronized on the class.
     */
    private static LbsDataManager instance;

    private final LbsDbHelper helper;

    private LbsDataManager(LbsDbHelper helper) {
        // The helper goes to VcomDBO for the generic operations and is also kept here so the
        // lookups can reach typed DAOs.
        super(helper);
        this.helper = helper;
    }

    public static synchronized LbsDataManager getInstance(Context context) {
        if (instance == null) {
            // The helper comes from its own singleton, so this manager and any other LbsDbHelper
            // user share one database connection.
            instance = new LbsDataManager(LbsDbHelper.getInstance(context));
        }
        return instance;
    }

    /**
     * Closes the database; the next getInstance opens a fresh one.
     */
    public static synchronized void release() {
        // The helper is closed before the manager is forgotten. Code that kept the old
        // LbsDataManager still holds the closed helper and should call getInstance again.
        LbsDbHelper.release();
        instance = null;
    }

    /**
     * 清空一张表。tableName 必须是本库的表名（例如 "whitelist"），其他名字只记日志。
     */
    public void clearTable(String tableName) {
        // Each class in TABLES is matched by the tableName of its @DatabaseTable annotation.
        // Classes without the annotation never match. Only the first match is cleared, and a
        // clearing failure is logged, not thrown.
        for (Class<?> table : LbsDbHelper.TABLES) {
            DatabaseTable annotation = table.getAnnotation(DatabaseTable.class);
            if (annotation != null && annotation.tableName().equals(tableName)) {
                try {
                    TableUtils.clearTable(helper.getConnectionSource(), table);
                } catch (SQLException e) {
                    Log.e(TAG, "clearTable " + tableName, e);
                }
                return;
            }
        }
        Log.e(TAG, "clearTable: unknown table " + tableName);
    }

    /**
     * 卡片用户的一个亲情号码，按标签（name）查找；没有时返回 null。
     */
    public FamilyNum getFamilyNum(PingAnTongUserTable user, String name) {
        try {
            Dao<FamilyNum, Integer> dao = helper.getDao(FamilyNum.class);
            QueryBuilder<FamilyNum, Integer> builder = dao.queryBuilder();
            // user must be non-null. All three conditions must hold. No order is set, so if
            // several rows match, which one queryForFirst returns is not fixed.
            builder.where().eq(FamilyNum.USER_ID, user.getUserId())
                    .and().eq(FamilyNum.CARD_ID, user.getCardid())
                    .and().eq(FamilyNum.NAME, name);
            return builder.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "getFamilyNum", e);
            return null;
        }
    }

    /**
     * 卡片用户的第 timerId 个勿扰时段（0 或 1）；没有时返回 null。
     */
    public MuteModeTable getMuteTable(PingAnTongUserTable user, int timerId) {
        try {
            Dao<MuteModeTable, Integer> dao = helper.getDao(MuteModeTable.class);
            QueryBuilder<MuteModeTable, Integer> builder = dao.queryBuilder();
            builder.where().eq(MuteModeTable.USER_ID, user.getUserId())
                    .and().eq(MuteModeTable.CARD_ID, user.getCardid())
                    .and().eq(MuteModeTable.TIMER_ID, timerId);
            return builder.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "getMuteTable", e);
            return null;
        }
    }

    /**
     * Same lookup as getMuteTable; the mute-mode editor calls it by this name.
     */
    public MuteModeTable getMuteMode(PingAnTongUserTable user, int timerId) {
        return getMuteTable(user, timerId);
    }

    /**
     * 卡片用户的白名单号码，按保存顺序。
     */
    public List<WhiteList> getWhiteLists(PingAnTongUserTable user) {
        try {
            Dao<WhiteList, Integer> dao = helper.getDao(WhiteList.class);
            QueryBuilder<WhiteList, Integer> builder = dao.queryBuilder();
            // Ascending "id" returns rows in the order they were inserted.
            builder.orderBy("id", true);
            builder.where().eq(WhiteList.USER_ID, user.getUserId())
                    .and().eq(WhiteList.CARD_ID, user.getCardid());
            return builder.query();
        } catch (SQLException e) {
            Log.e(TAG, "getWhiteLists", e);
            return new ArrayList<WhiteList>();
        }
    }

    /**
     * 卡片用户的第 position 个白名单号码（从 1 起算）；超出时返回 null。
     */
    public WhiteList getWhiteList(PingAnTongUserTable user, int position) {
        // position counts from 1. Zero or a negative value returns null without touching the
        // database.
        if (position < 1) {
            return null;
        }
        try {
            Dao<WhiteList, Integer> dao = helper.getDao(WhiteList.class);
            QueryBuilder<WhiteList, Integer> builder = dao.queryBuilder();
            // For example, position 3 becomes offset 2 with limit 1, which is the third row by
            // ascending id. A position past the end finds no row and returns null.
            builder.orderBy("id", true).offset((long) (position - 1)).limit(1L);
            builder.where().eq(WhiteList.USER_ID, user.getUserId())
                    .and().eq(WhiteList.CARD_ID, user.getCardid());
            return builder.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "getWhiteList", e);
            return null;
        }
    }

    /**
     * 卡片用户的设置结果/提醒消息，新的在前，从 offset 起取 rows 条。
     */
    public ArrayList<SettingResultTable> getMessages(PingAnTongUserTable user, Integer offset, Integer rows) {
        ArrayList<SettingResultTable> result = new ArrayList<SettingResultTable>();
        try {
            Dao<SettingResultTable, Integer> dao = helper.getDao(SettingResultTable.class);
            QueryBuilder<SettingResultTable, Integer> builder = dao.queryBuilder();
            // Rows come newest first by descending id. offset and rows are unboxed here, so a null
            // for either throws NullPointerException, which the SQLException handler does not
            // catch. For example, offset 20 with rows 10 returns the 21st to 30th newest.
            builder.orderBy("id", false).offset(offset.longValue()).limit(rows.longValue());
            builder.where().eq(SettingResultTable.USER_ID, user.getUserId())
                    .and().eq(SettingResultTable.CARD_ID, user.getCardid());
            // addAll runs only after the query returns, so a failing query leaves the list empty
            // rather than partly filled.
            result.addAll(builder.query());
        } catch (SQLException e) {
            Log.e(TAG, "getMessages", e);
        }
        return result;
    }

    /**
     * 推送历史：与 getMessages 同一张表，同样新的在前分页。
     */
    public ArrayList<SettingResultTable> getPushHistory(PingAnTongUserTable user, Integer offset, int limit) {
        // limit is boxed to Integer for getMessages, so it can never be null here, although offset
        // still can.
        return getMessages(user, offset, limit);
    }

    /**
     * 删除一张卡的全部设置结果/提醒消息。
     */
    public void clearMessages(Context context, Object cardId) {
        try {
            Dao<SettingResultTable, Integer> dao = helper.getDao(SettingResultTable.class);
            DeleteBuilder<SettingResultTable, Integer> builder = dao.deleteBuilder();
            // Only the card id is matched, so rows for that card are removed under every login
            // user. String.valueOf turns a null cardId into the text "null".
            builder.where().eq(SettingResultTable.CARD_ID, String.valueOf(cardId));
            int count = builder.delete();
            Log.d(TAG, "clearMessages " + cardId + ": " + count);
        } catch (SQLException e) {
            Log.e(TAG, "clearMessages", e);
        }
    }
}
