/*
 * Stores advertising items in the ORM-backed database through a runtime-exception DAO fetched from
 * OrmHelper in the constructor. Writes use create-or-update, reads return every row sorted by id,
 * and the write methods log an error instead of acting when no DAO was obtained.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ralnodor.hdketang.entity.AdertisingItem;
import com.valrivel.common.utils.LogUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * Dao操作
 *
 */
public class AdvertisingDao {
    private OrmHelper helper;

    //初始化Dao类对象
    private RuntimeExceptionDao<AdertisingItem, ?> dao;

    public AdvertisingDao(Context context) {
        //构造方法里面拿到高级类实例
        helper = OrmHelper.getInstance(context);
        //再通过高级类实例拿到对应自动生成的Dao对象
        dao = helper.getRuntimeExceptionDao(AdertisingItem.class);
    }

    /**
     * 删除全部
     */
    public void deleteAll() {
        if (dao != null) {
            // Clears the table by loading every row through queryAll and then deleting that list.
            List<AdertisingItem> list = queryAll();
            dao.delete(list);
        } else {
            LogUtil.e("AdertisingDao deleteAll fail.");
        }
    }


    public void save(AdertisingItem i) {
        if (dao != null) {
            // Inserts the item when its id is not yet stored, otherwise updates the existing row.
            dao.createOrUpdate(i);
        } else {
            LogUtil.e("AdertisingItem inert error.");
        }
    }

    public void saveAll(List<AdertisingItem> items) {
        if (dao != null) {
            for (AdertisingItem i : items) {
                dao.createOrUpdate(i);
            }
        } else {
            LogUtil.e("AdertisingItem inert list error.");
        }
    }

    /**
     * 查询所有
     */
    public List<AdertisingItem> queryAll() {
        List<AdertisingItem> lsts = null;
        try {
            // Rows come back in ascending id order; on SQLException the error is printed and null
            // is returned.
            lsts = dao.queryBuilder().orderBy("id", true) // true升序 false降序
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lsts;
    }



    public void delete(AdertisingItem item) {
        if (dao != null) {
            dao.delete(item);
        } else {
            LogUtil.e("AdertisingItem delete error.");
        }
    }
}
