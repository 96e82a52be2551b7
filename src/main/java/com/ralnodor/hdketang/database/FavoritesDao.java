/*
 * Reads and writes the favorites table through an ORMLite RuntimeExceptionDao obtained from
 * OrmHelper.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.SelectArg;
import com.ralnodor.hdketang.entity.Favorites;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地收藏（favorites_list）
 */
public class FavoritesDao {
    private final RuntimeExceptionDao<Favorites, ?> dao;

    public FavoritesDao(Context context) {
        dao = OrmHelper.getInstance(context).getRuntimeExceptionDao(Favorites.class);
    }

    /**
     * 全部收藏，最近收藏的在前。An empty list when the query fails.
     */
    public List<Favorites> findAll() {
        try {
            // Sorted by descending id, so rows added later come first.
            return dao.queryBuilder().orderBy("id", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Whether a favorite with this data (the serialized detail stored in content) exists.
     */
    public boolean isFavorited(String data) {
        try {
            // SelectArg binds data as a parameter, so every character of the serialized content is
            // matched literally.
            return dao.queryBuilder().where().eq("content", new SelectArg(data)).countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void saveFavorite(Favorites favorites) {
        // RuntimeExceptionDao reports SQL failures here as runtime exceptions rather than checked
        // ones.
        dao.create(favorites);
    }

    public void delete(Favorites favorites) {
        dao.delete(favorites);
    }
}
