/*
 * Wraps ORMLite's RuntimeExceptionDao for SignedItem, obtained once from the OrmHelper singleton
 * in the constructor; each method logs an error instead of touching the database when that DAO is
 * null.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralnodor.hdketang.entity.SignedItem;
import com.valrivel.common.utils.LogUtil;

import java.sql.SQLException;
import java.util.List;

public class SignedItemDao {
    private OrmHelper dao;
    private RuntimeExceptionDao<SignedItem, ?> runtimeDao;

    public SignedItemDao(Context context) {
        dao = OrmHelper.getInstance(context);
        runtimeDao = dao.getRuntimeExceptionDao(SignedItem.class);
    }

    /**
     * 查询所有条目
     */
    public List<SignedItem> queryAllItems() {
        List<SignedItem> items = null;
        try {
            if (runtimeDao != null) {
                QueryBuilder<SignedItem, ?> queryBuilder = runtimeDao.queryBuilder();
                queryBuilder.orderBy("id", true);
                // Items come back in ascending id order; the result is null when the DAO is null
                // or the query throws SQLException.
                items = queryBuilder.query();
            } else {
                LogUtil.e("SignedStatusDao queryAllItems error.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * 保存条目
     */
    public void saveItem(SignedItem item) {
        if (runtimeDao != null) {
            // createOrUpdate inserts the item or updates the existing row with the same id.
            runtimeDao.createOrUpdate(item);
        } else {
            LogUtil.e("SignedStatusDao inert error.");
        }
    }

    public void deleteItem(SignedItem item) {
        if (runtimeDao != null) {
            // delete matches the row by the item's id.
            runtimeDao.delete(item);
        } else {
            LogUtil.e("SignedStatusDao delete error.");
        }
    }
}
