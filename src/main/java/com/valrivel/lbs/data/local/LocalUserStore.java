/*
 * Keeps the card rows of PingAnTongUserTable keyed by the login user's id, which it reads through
 * UserDbUtil on each call. When no user is logged in, the reads return an empty list and the
 * writes do nothing; updateUser and getUserTable do not check the current user. saveCards merges a
 * card list into the stored rows by card id. DAOs come from the shared LbsDbHelper singleton, and
 * SQLException is logged, not thrown.
 */
package com.valrivel.lbs.data.local;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.lbs.core.db.LbsDbHelper;
import com.valrivel.lbs.datafactory.bean.CardInfoBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地保存的卡片用户（PingAnTongUserTable）：每个登录用户名下的若干张卡。
 * 除 getUserTable 外，都作用于当前登录用户。
 */
public class LocalUserStore {
    private static final String TAG = "LocalUserStore";
    private static final LocalUserStore INSTANCE = new LocalUserStore();

    private LocalUserStore() {
    }

    public static LocalUserStore getInstance() {
        return INSTANCE;
    }

    private Dao<PingAnTongUserTable, Integer> dao(Context context) throws SQLException {
        return LbsDbHelper.getInstance(context).getDao(PingAnTongUserTable.class);
    }

    private static String currentUserId(Context context) {
        // This is null when no user is logged in. The callers treat that as having no cards.
        User user = UserDbUtil.getCurrentUser(context);
        return user == null ? null : user.getUserId();
    }

    /**
     * 当前用户名下的全部卡片，按保存顺序；没有登录用户或读取失败时为空表。
     */
    public ArrayList<PingAnTongUserTable> getUsers(Context context) {
        ArrayList<PingAnTongUserTable> users = new ArrayList<PingAnTongUserTable>();
        String userId = currentUserId(context);
        // Without a current user, the database is not queried at all.
        if (userId == null) {
            return users;
        }
        try {
            QueryBuilder<PingAnTongUserTable, Integer> builder = dao(context).queryBuilder();
            // Ascending id gives the order in which the cards were first saved.
            builder.orderBy("id", true);
            builder.where().eq(PingAnTongUserTable.USER_ID, userId);
            users.addAll(builder.query());
        } catch (SQLException e) {
            Log.e(TAG, "getUsers", e);
        }
        return users;
    }

    /**
     * Same list as getUsers; the map screen reads it under this name.
     */
    public ArrayList<PingAnTongUserTable> loadUsers(Context context) {
        return getUsers(context);
    }

    /**
     * 指定登录用户名下的第一张卡；没有时返回 null。
     */
    public PingAnTongUserTable getUserTable(Context context, String userId) {
        try {
            QueryBuilder<PingAnTongUserTable, Integer> builder = dao(context).queryBuilder();
            builder.orderBy("id", true);
            builder.where().eq(PingAnTongUserTable.USER_ID, userId);
            // Because of the ascending-id order, this is the card saved earliest for that user.
            return builder.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "getUserTable", e);
            return null;
        }
    }

    /**
     * 把卡片列表存到当前用户名下：已有同卡号的行被更新，其余新建。
     */
    public void saveCards(Context context, List<CardInfoBean> cards) {
        String userId = currentUserId(context);
        // A missing user or a null list means nothing is written.
        if (userId == null || cards == null) {
            return;
        }
        try {
            Dao<PingAnTongUserTable, Integer> dao = dao(context);
            for (CardInfoBean card : cards) {
                // Cards are looked up one query at a time by the pair of user id and card id.
                QueryBuilder<PingAnTongUserTable, Integer> builder = dao.queryBuilder();
                builder.where().eq(PingAnTongUserTable.USER_ID, userId)
                        .and().eq(PingAnTongUserTable.CARD_ID, card.getCardId());
                PingAnTongUserTable row = builder.queryForFirst();
                // The user id and card id are set only on a new row. An existing row keeps its own
                // id, so createOrUpdate updates it in place.
                if (row == null) {
                    row = new PingAnTongUserTable();
                    row.setUserId(userId);
                    row.setCardid(card.getCardId());
                }
                // These four fields are copied from the bean on every save. Other columns of an
                // existing row are kept.
                row.setCardname(card.getCardName());
                row.setCardtype(card.getCardType());
                row.setStuCode(card.getStuCode());
                row.setStumobile(card.getStuMobile());
                // Stored cards that are missing from the list are not deleted. Nothing wraps the
                // loop in a transaction, so if one card fails, the cards saved before it stay and
                // the rest are skipped.
                dao.createOrUpdate(row);
            }
        } catch (SQLException e) {
            Log.e(TAG, "saveCards", e);
        }
    }

    /**
     * 保存一张已读出的卡（按行 id 更新，新行则插入）。
     */
    public void updateUser(Context context, PingAnTongUserTable user) {
        try {
            // createOrUpdate updates the row whose id matches user and inserts user when there is
            // no such row.
            dao(context).createOrUpdate(user);
        } catch (SQLException e) {
            Log.e(TAG, "updateUser", e);
        }
    }

    /**
     * 删除当前用户名下的全部卡片。
     */
    public void clear(Context context) {
        String userId = currentUserId(context);
        if (userId == null) {
            return;
        }
        try {
            DeleteBuilder<PingAnTongUserTable, Integer> builder = dao(context).deleteBuilder();
            // Only this user's card rows are deleted. Other users' rows and the other tables are
            // left as they are.
            builder.where().eq(PingAnTongUserTable.USER_ID, userId);
            builder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "clear", e);
        }
    }
}
