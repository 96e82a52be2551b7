/*
 * Singleton VcomDBO bound to FileDbHelper's database. It gives the file store its queries, plus a
 * check for whether records exist and a way to close and discard the instance. After
 * resetInstance, the next getInstance builds a new operator over a freshly opened helper.
 */
package com.ralnodor.hdketang.database.filedb.db;

import android.content.Context;

import com.valrivel.common.orm.api.VcomDBO;
import com.valrivel.common.orm.api.VcomDatabaseHelper;

import java.util.List;

public class FileDbOperator extends VcomDBO {

	private static FileDbOperator INSTANCE;

	private FileDbOperator(VcomDatabaseHelper databaseHelper) {
		super(databaseHelper);
	}

	public static synchronized FileDbOperator getInstance(Context context) {
		if (INSTANCE == null)
			INSTANCE = new FileDbOperator(FileDbHelper.getInstance(context));
		return INSTANCE;
	}

	/**
	 * 利用sql语句查询对应记录是否存在
	 * @param sql  直接执行的sql语句
	 * @return 存在记录时返回true
	 */
	public boolean hasRecords(String sql) {
		boolean hasRecords = false;
		try {
			// Queries through the shared INSTANCE rather than this object, and returns false when
			// the query throws.
			List<?> list = INSTANCE.sqlQueryObjectList(sql);
			if (list.size() > 0) {
				hasRecords = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hasRecords;
	}

	/**
	 * 关闭数据库并重置实例,避免关闭后还使用无效实例
	 */
	public synchronized void resetInstance(Context context) {
		try {
			// Closes the helper first, then clears the shared instance so later getInstance calls
			// do not hand out an operator over the closed database.
			FileDbHelper.getInstance(context).closeDatabase();
			if (INSTANCE != null) {
				INSTANCE = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
