/*
 * Exposes the user database to other components through a content provider for two tables,
 * t_user_id and t_user_info, routing each request by a URI matcher filled when the class loads.
 * The t_user_id table is cleared on every insert, so it holds only the latest written row, while
 * t_user_info is upserted by user_id. The database helper is created in onCreate, which the
 * platform calls before the other provider methods.
 */
package com.ralnodor.hdketang.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ralnodor.hdketang.util.Logger;

/**
 * 用户数据提供者，提供 t_user_id 和 t_user_info 表的数据sql操作
 */
public class UnxinContentProvider extends ContentProvider {
	
	
	public static final String AUTHORITY = "com.ralnodor.hdketang.db";
	//t_user_id 表
	private static final int CODE_USER_ID = 1;
	//t_user_info 表
	private static final int CODE_USER_INFO = 2;
	
	public static final int USER_DB_VERSION = 8;
	
	public static final String CONTENT_URI_PREFIX = "content://" + AUTHORITY + "/";
	
	public static final String USER_DB_NAME = "user.db";
	
	/**
	 * Maps the t_user_id path under AUTHORITY to 1 and the t_user_info path to 2; any other path
	 * yields NO_MATCH, which insert and query ignore.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private UserDbHelper dbHelper;
	
	static{
		uriMatcher.addURI(AUTHORITY, "t_user_id", CODE_USER_ID);
		uriMatcher.addURI(AUTHORITY, "t_user_info", CODE_USER_INFO);
	}

	/*
	 * 插入或更新
	 */
	private void insertOrUpdateUserInfo(ContentValues values, SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			// Looks for an existing row with the same user_id to decide between update and insert.
			String userId = (String) values.get("user_id");
			// 判断是否当前userId已经存在
			String sql = "t_user_info";
			cursor = db.query(sql, null, "user_id=?",
					new String[] { userId }, null, null, null);
			long insertOrUpdateRet;
			if (cursor.moveToNext()) {
				// 如果当前user_info存在则更新
				insertOrUpdateRet = db.update(sql, values, "user_id=?",
						new String[] { userId });
			} else {
				// 如果当前user_info不存在则插入
				insertOrUpdateRet = db.insert(sql, null, values);
			}
			//写日志
			if(insertOrUpdateRet > 0){
				// Logged only when the update touched a row or the insert returned a positive row
				// id; SQLite insert gives -1 on failure.
				Logger.logInfo("user扩展信息入库:userId="+userId + "|具体信息：" + values.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Ignores the URI and selection: every row of t_user_id is removed and 0 is returned, and
		// t_user_info is never touched here.
		try {
			Logger.logInfo("userid 信息删除");
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete("t_user_id", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * t_user_id 插入或默认更新
	 * t_user_info 存在则更新，不存在则插入
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			int iCode = uriMatcher.match(uri);
			switch (iCode) {
			case CODE_USER_ID:
				// Clearing before inserting keeps at most one row in t_user_id.
				db.delete("t_user_id", null, null);
				db.insert("t_user_id", null, values);
				Logger.logInfo("user 信息入库");
				break;
			case CODE_USER_INFO:
				//学生端扩展信息保存
				insertOrUpdateUserInfo(values, db);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null for every URI, and errors are only printed.
		return null;
	}

	@Override
	public boolean onCreate() {
		Logger.logInfo("user 数据库初始化");
		// The helper is opened with USER_DB_NAME and version USER_DB_VERSION.
		dbHelper = new UserDbHelper(getContext(),USER_DB_NAME, null,USER_DB_VERSION);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int iCode = uriMatcher.match(uri);
		switch (iCode) {
		case CODE_USER_ID:
			// For t_user_id the projection, selection and sort order are ignored and all columns
			// of all rows are returned; unmatched URIs return null.
			cursor = db.query("t_user_id",null, null, null, null,null, null);
			break;
		case CODE_USER_INFO:
			cursor = db.query("t_user_info", null, selection, selectionArgs, null, null, sortOrder);
			break;
		default:
			break;
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Always updates t_user_info, whatever the URI, using the caller's selection, and returns
		// the number of rows updated.
		int count = db.update("t_user_info", values, selection, selectionArgs);
		Logger.logInfo("user 信息更新");
		return count;
	}

}
