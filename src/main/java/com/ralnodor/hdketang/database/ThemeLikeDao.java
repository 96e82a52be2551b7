/*
 * Reads and writes ThemeLike rows through the shared AppDatabase singleton, selecting them by
 * theme_id or by digid. Before a row is inserted, its true_name is looked up from its user_id
 * through FriendDao. That is how rows saved by insertLike or insertLikes can later be returned by
 * listLikesWithName, which only returns rows whose true_name is not null. Every public method
 * catches any exception, prints its stack trace and returns null or false rather than throwing.
 */
package com.ralnodor.hdketang.database;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.ThemeLike;

import java.util.List;

/**
 * 专题点赞表数据库操作
 */
public class ThemeLikeDao {
	/**
	 * Row limit for listLikesPage. The offset passed to that method counts rows, not pages, so
	 * page n starts at offset n*10.
	 */
	private int pageSize = 10;

	/**
	 * The looked-up name is copied only when it is non-empty, so an empty lookup keeps whatever
	 * true_name the entity already holds.
	 */
	private void resolveTrueName(FriendDao friendDao, ThemeLike themeLike){
		String trueName = friendDao.getRealNameById(UxinApplication.getContext(), themeLike.user_id);
		if(trueName.length() > 0){
			themeLike.true_name = trueName;
		}
	}

	/**
	 * 查询专题点赞表中带有真实姓名的数据
	 */
	public List<ThemeLike> listLikesWithName(String theme_id){
        // Stays null when the query throws, so callers must handle null as well as an empty list.
        List<ThemeLike> themeLikes = null;
		try{
			QueryBuilder<ThemeLike, String> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(ThemeLike.class);
			// Rows whose true_name was never set are left out, and the results are sorted oldest
			// first by create_at.
			queryBuilder.where().eq("theme_id", theme_id).and().isNotNull("true_name");
			queryBuilder.orderBy("create_at", true);
			themeLikes = AppDatabase.getInstance(UxinApplication.getContext()).queryList(ThemeLike.class, queryBuilder);
		}catch (Exception e){
			e.printStackTrace();
		}
		return themeLikes;
	}

	/**
	 * 分页查询专题点赞表
	 */
	public List<ThemeLike> listLikesPage(String theme_id,int offset){
        List<ThemeLike> themeLikes = null;
		try{
			QueryBuilder<ThemeLike, String> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(ThemeLike.class);
			queryBuilder.where().eq("theme_id", theme_id);
			// Sorted newest first, unlike listLikesWithName. With offset 20 and pageSize 10 this
			// returns the 21st to 30th newest likes of the theme.
			queryBuilder.orderBy("create_at", false);
			queryBuilder.offset(offset);
			queryBuilder.limit(pageSize);
			themeLikes = AppDatabase.getInstance(UxinApplication.getContext()).queryList(ThemeLike.class, queryBuilder);
		}catch (Exception e){
			e.printStackTrace();
		}
		return themeLikes;
	}

	/**
	 * 更新专题点赞数据
	 */
	public boolean updateLike(ThemeLike like){
		try{
			// True only when at least one row changed; zero rows changed and an exception both
			// give false.
			if(AppDatabase.getInstance(UxinApplication.getContext()).update(ThemeLike.class, like) > 0){
				return true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 添加多条专题点赞数据
	 */
	public boolean insertLikes(List<ThemeLike> likes){
		try{
			// Names are resolved before the insert so the stored rows carry true_name. If
			// fillTrueNames fails it returns false, but the insert still goes ahead.
			fillTrueNames(likes);
			if(AppDatabase.getInstance(UxinApplication.getContext()).insert(ThemeLike.class, likes) > 0){
				return true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 添加一条专题点赞数据
	 */
	public boolean insertLike(ThemeLike like){
		try{
			// Creates a new FriendDao for each call, whereas insertLikes shares one across the
			// whole list through fillTrueNames.
			FriendDao friendDao = new FriendDao();
			resolveTrueName(friendDao, like);
			if(AppDatabase.getInstance(UxinApplication.getContext()).insert(ThemeLike.class, like) > 0){
				return true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 删除专题的点赞数据
	 */
	public boolean deleteLikesByTheme(String theme_id){
		try{
			// Deletes every like of the theme and returns false when none matched.
			DeleteBuilder<ThemeLike, String>  deletedeBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getDao(ThemeLike.class).deleteBuilder();
			deletedeBuilder.where().eq("theme_id", theme_id);
			if(AppDatabase.getInstance(UxinApplication.getContext()).delete(ThemeLike.class, deletedeBuilder) > 0){
				return true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Changes the list's items in place. The first exception stops the loop and returns false, and
	 * items before it have already been named. An empty list returns true.
	 */
	public boolean fillTrueNames(List<ThemeLike> likes){
		try{
			FriendDao friendDao = new FriendDao();
			for(ThemeLike themeLike : likes){
				resolveTrueName(friendDao, themeLike);
			}
			return true;
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}


	//通过点赞id删除点赞数据
	public boolean deleteLikesByDigid(String digid) {
		boolean result = false;

		try {
			DeleteBuilder<ThemeLike, String> deletedeBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getDao(ThemeLike.class).deleteBuilder();
			deletedeBuilder.where().eq("digid", digid);
			// Runs the delete directly on the builder, not through AppDatabase.delete as
			// deleteLikesByTheme does. True only when at least one row was removed.
			int delete_rows_number = deletedeBuilder.delete();
			if (delete_rows_number > 0) {
				result = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
