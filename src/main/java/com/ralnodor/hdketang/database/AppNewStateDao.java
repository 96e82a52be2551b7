/*
 * Keeps per-type state records, each holding an integer code, in the ORM database. Most methods go
 * through a DAO fetched in the constructor from OrmHelper, while resetCodeByType goes through the
 * AppDatabase singleton's DAO for the same entity. Rows are looked up by their type column, and a
 * type with no row reads as code 0.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.AppNewState;
import com.valrivel.common.utils.LogUtil;

import java.sql.SQLException;
import java.util.List;

public class AppNewStateDao {

    private OrmHelper helper;

    private RuntimeExceptionDao<AppNewState, ?> dao;

    public AppNewStateDao(Context context) {
        //构造方法里面拿到高级类实例
        helper = OrmHelper.getInstance(context);
        //再通过高级类实例拿到对应自动生成的Dao对象
        dao = helper.getRuntimeExceptionDao(AppNewState.class);
    }


    public List<AppNewState> queryAll() {
        List<AppNewState> lsts = null;
        try {
            lsts = dao.queryBuilder().orderBy("id", true) // true升序 false降序
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lsts;
    }

    public void deleteByType(int type) {
        if (dao != null) {
            // Removes every row with the given type; nothing is deleted when none match.
            List<AppNewState> items = dao.queryForEq("type", type);
            if (items != null && items.size() > 0) {
                dao.delete(items);
            }
        } else {
            LogUtil.e("AppNewState delete error.");
        }
    }

    public void save(AppNewState item) {
        if (dao != null) {
            dao.createOrUpdate(item);
        } else {
            LogUtil.e("AppNewState inert error.");
        }
    }

    public int getCodeByType(int type) {
        int code = 0;
        if (dao != null) {
            // Only the first matching row's code is used; with no match, or no DAO, the result
            // stays 0.
            List<AppNewState> items = dao.queryForEq("type", type);
            if (items != null && items.size() > 0) {
                code = items.get(0).getCode();
            }
        } else {
            LogUtil.e("AppNewState queryByType error.");
        }
        return code;
    }

    public void delete(AppNewState item) {
        if (dao != null) {
            dao.delete(item);
        } else {
            LogUtil.e("AppNewState delete error.");
        }
    }

    public void resetCodeByType(int type) {
        UpdateBuilder<AppNewState, Integer> updateBuilder = AppDatabase.getInstance(UxinApplication.getContext())
                .getDao(AppNewState.class).updateBuilder();
        try {
            // Builds an update that sets code to 0 where type equals the argument, so every row of
            // that type is zeroed but kept. For example, type 3 rows with codes 5 and 2 both
            // become 0, and getCodeByType(3) then returns 0.
            Where<AppNewState,Integer> where = updateBuilder
                    .updateColumnValue("code", 0)
                    .where();

            where.eq("type", type);
            updateBuilder.setWhere(where);
            AppDatabase.getInstance(UxinApplication.getContext()).update(AppNewState.class, updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
