package com.valrivel.common.orm.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reads and writes one database through its VcomDatabaseHelper: ORMLite DAOs for the entity
 * classes and plain SQL for the hand-made tables. Write methods report failures by their result
 * (0 rows, false, -1) and log them, so callers need not catch.
 */
public class VcomDBO {

	private static final String TAG = "VcomDBO";

	protected VcomDatabaseHelper helper;

	public VcomDBO(VcomDatabaseHelper helper) {
		this.helper = helper;
	}

	/**
	 * The DAO of an entity class (cached by ORMLite). Untyped, so that its builders can be
	 * assigned to whatever id type the caller declares.
	 */
	@SuppressWarnings("rawtypes")
	public Dao getDao(Class<?> clazz) {
		try {
			return helper.getDao(clazz);
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException("no DAO for " + clazz.getName(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T, ID> QueryBuilder<T, ID> queryBuilder(Class<T> clazz) {
		return (QueryBuilder<T, ID>) getDao(clazz).queryBuilder();
	}

	/**
	 * Same as queryBuilder.
	 */
	public <T, ID> QueryBuilder<T, ID> getQueryBuilder(Class<T> clazz) {
		return queryBuilder(clazz);
	}

	/**
	 * The rows the builder selects; an empty list when the query fails.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public <T> List<T> queryList(Class<T> clazz, QueryBuilder builder) {
		try {
			return builder.query();
		} catch (java.sql.SQLException e) {
			Log.e(TAG, "queryList " + clazz.getSimpleName(), e);
			return new ArrayList<T>();
		}
	}

	/**
	 * The first row the builder selects; null when there is none or the query fails.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public <T> T queryObject(Class<T> clazz, QueryBuilder builder) {
		try {
			return (T) builder.queryForFirst();
		} catch (java.sql.SQLException e) {
			Log.e(TAG, "queryObject " + clazz.getSimpleName(), e);
			return null;
		}
	}

	/**
	 * Inserts one entity or every entity of a collection (in one transaction). Returns the number
	 * of rows inserted, 0 on failure.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public int insert(Class<?> clazz, Object data) {
		if (data == null) {
			return 0;
		}
		final Dao dao = getDao(clazz);
		try {
			if (data instanceof Collection) {
				final Collection<?> items = (Collection<?>) data;
				return inTransaction(new Callable<Integer>() {
					public Integer call() throws Exception {
						int count = 0;
						for (Object item : items) {
							count += dao.create(item);
						}
						return count;
					}
				});
			}
			return dao.create(data);
		} catch (Exception e) {
			Log.e(TAG, "insert " + clazz.getSimpleName(), e);
			return 0;
		}
	}

	/**
	 * Inserts or, when a row with the same id exists, updates one entity or every entity of a
	 * collection (in one transaction). Returns the number of rows changed, 0 on failure.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public int insertOrUpdate(Class<?> clazz, Object data) {
		if (data == null) {
			return 0;
		}
		final Dao dao = getDao(clazz);
		try {
			if (data instanceof Collection) {
				final Collection<?> items = (Collection<?>) data;
				return inTransaction(new Callable<Integer>() {
					public Integer call() throws Exception {
						int count = 0;
						for (Object item : items) {
							count += dao.createOrUpdate(item).getNumLinesChanged();
						}
						return count;
					}
				});
			}
			return dao.createOrUpdate(data).getNumLinesChanged();
		} catch (Exception e) {
			Log.e(TAG, "insertOrUpdate " + clazz.getSimpleName(), e);
			return 0;
		}
	}

	/**
	 * Deletes what the DeleteBuilder selects, or the given entity, or the entities of a
	 * collection. Returns the number of rows deleted, 0 on failure.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public int delete(Class<?> clazz, Object target) {
		if (target == null) {
			return 0;
		}
		try {
			if (target instanceof DeleteBuilder) {
				return ((DeleteBuilder) target).delete();
			}
			Dao dao = getDao(clazz);
			if (target instanceof Collection) {
				return dao.delete((Collection) target);
			}
			return dao.delete(target);
		} catch (java.sql.SQLException e) {
			Log.e(TAG, "delete " + clazz.getSimpleName(), e);
			return 0;
		}
	}

	/**
	 * Runs the UpdateBuilder, or updates the given entity by its id. Returns the number of rows
	 * updated, 0 on failure.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public int update(Class<?> clazz, Object target) {
		if (target == null) {
			return 0;
		}
		try {
			if (target instanceof UpdateBuilder) {
				return ((UpdateBuilder) target).update();
			}
			return getDao(clazz).update(target);
		} catch (java.sql.SQLException e) {
			Log.e(TAG, "update " + clazz.getSimpleName(), e);
			return 0;
		}
	}

	/**
	 * Creates the table of an entity class unless it exists.
	 */
	public void createTable(Class<?> clazz) {
		try {
			TableUtils.createTableIfNotExists(helper.getConnectionSource(), clazz);
		} catch (java.sql.SQLException e) {
			Log.e(TAG, "createTable " + clazz.getSimpleName(), e);
		}
	}

	/**
	 * Drops the table of an entity class; a missing table is no error.
	 */
	public void dropTable(Class<?> clazz) {
		try {
			TableUtils.dropTable(helper.getConnectionSource(), clazz, true);
		} catch (java.sql.SQLException e) {
			Log.e(TAG, "dropTable " + clazz.getSimpleName(), e);
		}
	}

	public SQLiteDatabase getReadableDatabase() {
		return helper.getReadableDatabase();
	}

	public SQLiteDatabase getWritableDatabase() {
		return helper.getWritableDatabase();
	}

	/**
	 * Runs one SQL statement that returns nothing; false when it fails.
	 */
	public boolean sqlExecSQL(String sql) {
		try {
			getWritableDatabase().execSQL(sql);
			return true;
		} catch (SQLException e) {
			Log.e(TAG, "sqlExecSQL " + sql, e);
			return false;
		}
	}

	/**
	 * Inserts a row; returns its row id, -1 on failure.
	 */
	public long sqlInsert(String table, String nullColumnHack, ContentValues values) {
		return getWritableDatabase().insert(table, nullColumnHack, values);
	}

	/**
	 * Updates the rows matching whereClause (with ? filled from whereArgs); returns their number.
	 */
	public int sqlUpdate(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	/**
	 * Deletes the rows matching whereClause (all rows when it is null); returns their number.
	 */
	public int sqlDelete(String table, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	/**
	 * Runs a query and returns each row as a map from column name to value: text for every
	 * column (null for SQL NULL) except blobs, which come as byte[].
	 */
	@SuppressWarnings("rawtypes")
	public List<ArrayMap> sqlQueryObjectList(String sql) {
		List<ArrayMap> rows = new ArrayList<ArrayMap>();
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		try {
			String[] columns = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				ArrayMap<String, Object> row = new ArrayMap<String, Object>();
				for (int i = 0; i < columns.length; i++) {
					if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
						row.put(columns[i], cursor.getBlob(i));
					} else {
						row.put(columns[i], cursor.getString(i));
					}
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	/**
	 * Runs a query whose columns are those of an entity class and returns each row as an entity.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> sqlQueryObjectList(String sql, Class<T> clazz) {
		Dao<T, ?> dao = getDao(clazz);
		try {
			return dao.queryRaw(sql, dao.getRawRowMapper()).getResults();
		} catch (java.sql.SQLException e) {
			throw new SQLException("query failed: " + sql, e);
		}
	}

	private int inTransaction(Callable<Integer> work) throws java.sql.SQLException {
		Integer count = TransactionManager.callInTransaction(helper.getConnectionSource(), work);
		return count == null ? 0 : count;
	}
}
