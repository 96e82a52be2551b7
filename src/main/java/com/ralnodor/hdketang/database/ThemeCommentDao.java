package com.ralnodor.hdketang.database;

import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.ThemeComment;

import java.sql.SQLException;
import java.util.List;

public class ThemeCommentDao {
	private int pageSize = 10;

	/**
	 * Counts comments with is_read = 0 for the given message type; returns 0 on SQL error.
	 */
	public long countUnread(Integer messageType) {
		QueryBuilder<ThemeComment, ?> qb = AppDatabase.getInstance(UxinApplication.getContext()).queryBuilder(
				ThemeComment.class);

		long countOf = 0;
		try {

			qb.where().eq("is_read", 0).and().eq("message_type", messageType);
			countOf = qb.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return countOf;
	}
	
	/**
	 * Only comments with a non-null true_name are returned, oldest create_at first. Returns null
	 * on error.
	 */
	public List<ThemeComment> queryByTheme(String themId) {
		List<ThemeComment> entities = null;

		try {
			QueryBuilder qb = AppDatabase.getInstance(UxinApplication
					.getContext()).getQueryBuilder(ThemeComment.class);
			qb.where().eq("theme_id", themId).and().isNotNull("true_name");
			qb.orderBy("create_at", true);
			entities = AppDatabase.getInstance(UxinApplication.getContext())
					.queryList(ThemeComment.class, qb);
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {

		}
		return entities;
	}

	/**
	 * Fills the author's and the replied-to user's real names from the friend table. An empty
	 * lookup result leaves the field unchanged. Returns false on any exception, keeping any name
	 * already set before the failure.
	 */
	public boolean fillTrueNames(FriendDao fdao, ThemeComment entity) {
		boolean result = true;
		try {
			if (!TextUtils.isEmpty(entity.user_id)) {
				String trueName = fdao.getRealNameById(UxinApplication.getContext(),
						entity.user_id);
				if (trueName.length() > 0) {
					entity.true_name = trueName;
				}
			}
			if (!TextUtils.isEmpty(entity.relation_user_id)) {
				String trueName = fdao.getRealNameById(UxinApplication.getContext(),
						entity.relation_user_id);
				if (trueName.length() > 0) {
					entity.reply_true_name = trueName;
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			result = false;
		}
		return result;
	}

	public boolean updateComment(ThemeComment entity) {
		boolean result = false;
		try {
			int nRet = AppDatabase.getInstance(UxinApplication.getContext())
					.update(ThemeComment.class, entity);
			if (nRet > 0) {
				result = true;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return result;
	}

	/**
	 * Per-comment results are ignored. Returns false only if iterating the list itself throws, for
	 * example on a null list.
	 */
	public boolean fillTrueNamesAll(List<ThemeComment> list) {
		boolean result = false;
		try {
			FriendDao fdao = new FriendDao();
			for (ThemeComment entity : list) {
				if (fillTrueNames(fdao, entity)) {
				}
			}
			result = true;
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
		}
		return result;
	}

	public boolean insertComment(ThemeComment entity) {
		boolean result = false;
		try {
			FriendDao fdao = new FriendDao();
			// Names are filled before inserting, so queryByTheme, which requires true_name, can
			// return the new row.
			fillTrueNames(fdao, entity);
			int nRet = AppDatabase.getInstance(UxinApplication.getContext())
					.insert(ThemeComment.class, entity);
			if (nRet > 0) {
				result = true;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return result;
	}

	public boolean insertComments(List<ThemeComment> entities) {
		boolean result = true;
		try {
			fillTrueNamesAll(entities);
			AppDatabase.getInstance(UxinApplication.getContext()).insert(
					ThemeComment.class, entities);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes every comment belonging to the theme.
	 */
	public boolean deleteByTheme(String themeId) {
		boolean bresult = false;
		try {
			DeleteBuilder qb = AppDatabase.getInstance(UxinApplication
					.getContext()).getDao(ThemeComment.class).deleteBuilder();
			qb.where().eq("theme_id", themeId);
			qb.delete();
			int ret = AppDatabase.getInstance(UxinApplication.getContext())
					.delete(ThemeComment.class, qb);
			if (ret > 0) {
				bresult = true;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return bresult;
	}

	/**
	 * Deletes the comment itself and every comment whose relation_id points to it.
	 */
	public boolean deleteByCommentOrRelation(String commentId) {
		boolean bresult = false;
		try {
			DeleteBuilder qb = AppDatabase.getInstance(UxinApplication
					.getContext()).getDao(ThemeComment.class).deleteBuilder();
			Where<ThemeComment, ?> where = qb.where();
			where.eq("comment_id", commentId);
			where.or();
			where.eq("relation_id", commentId);
			qb.delete();
			int ret = AppDatabase.getInstance(UxinApplication.getContext())
					.delete(ThemeComment.class, qb);
			if (ret > 0) {
				bresult = true;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return bresult;
	}
}
