/*
 * Schema upgrade steps for the app's SQLite database, each public method applying one change:
 * adding columns, creating or dropping entity tables through AppDatabase, or rebuilding tables.
 * The three message migrations share one path. A MigrationBuilder names an old table, a new table
 * and paired column lists. migrateTable then renames the old table to a "_back_up" copy, has
 * AppDatabase create the new table from the entity class, copies the rows with one INSERT ...
 * SELECT built by joinColumns, and drops the copy. Most single-column additions catch and print
 * any exception, so running one again on a table that already has the column only prints the
 * error.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Arrays;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.AppItemState;
import com.ralnodor.hdketang.entity.AppNewState;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.SignedItem;
import com.ralnodor.hdketang.entity.SnSchool;
import com.ralnodor.hdketang.entity.SnSendmessagelog;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.entity.TemplateGroup;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.ThemeLike;
import com.ralnodor.hdketang.entity.Topic;
import com.ralnodor.hdketang.entity.TopicComment;
import com.ralnodor.hdketang.entity.TopicLike;
import com.ralnodor.hdketang.util.Logger;

public class DatabaseMigration {

	/**
	 * 
	 * 数据库表迁移构建器
	 * <ul>
	 * <li>Description: 数据库升级用法
	 * <p>
	 * 例子.setOldColumns(new String[] { "老表列1", "老表列2", "老表列3"});
	 * <p>
	 * .setNewColumns(new String[] { "对应的新表列1", "对应的新表列2", "对应的新表列3"});<p>
	 * . setOldTable("老表名").setNewTable("新表名")
	 * <p>
	 * .setEntityClass(entity.class);
	 * <p>
	 * 
	 * <pre>
	 * entity.class为新表对应的实体类
	 * </pre>
	 * 
	 * </ul>
	 */
	private class MigrationBuilder {
		/**
		 * Paired by position: oldColumns[i] is copied into newColumns[i]. Neither migrateTable nor
		 * this class checks that the lengths match; SQLite rejects the INSERT when they differ.
		 */
		private String[] oldColumns;
		private String[] newColumns;
		/**
		 * Handed to AppDatabase.createTable to build the target table, while the INSERT targets
		 * newTable by name, so the entity must describe the table called newTable.
		 */
		private Class entityClass;
		private String newTable;
		/**
		 * Renamed to oldTable + "_back_up" during migration, so no table of that backup name may
		 * already exist.
		 */
		private String oldTable;

		public MigrationBuilder setEntityClass(Class entityClass) {
			this.entityClass = entityClass;
			return this;
		}

		public MigrationBuilder setNewTable(String newTable) {
			this.newTable = newTable;
			return this;
		}

		public MigrationBuilder setOldColumns(String[] oldColumns) {
			this.oldColumns = oldColumns;
			return this;
		}

		public String getOldTable() {
			return oldTable;
		}

		public MigrationBuilder setOldTable(String oldTable) {
			this.oldTable = oldTable;
			return this;
		}

		public MigrationBuilder setNewColumns(String[] newColumns) {
			this.newColumns = newColumns;
			return this;
		}

		public String[] getOldColumns() {
			return oldColumns;
		}

		public String[] getNewColumns() {
			return newColumns;
		}

		public String getNewTable() {
			return newTable;
		}

		public Class getEntityClass() {
			return entityClass;
		}

	}

	private String getTableColumns(SQLiteDatabase db, String tableName) {
		String columnName = "name";
		String result = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
			if (cursor == null)
				return result;
			int nameIndex = cursor.getColumnIndex(columnName);
			if (-1 == nameIndex) {
				return result;
			}
			StringBuffer buffer = new StringBuffer(cursor.getCount());
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				buffer.append(cursor.getString(nameIndex)).append(",");
				cursor.moveToNext();
			}
			result = buffer.toString();
			result = result.substring(0, result.length() - 1);
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * Throws IllegalArgumentException when either table name is empty or the entity class or
	 * either column array is null. It does not check that the two column counts match.
	 */
	private void migrateTable(SQLiteDatabase db, MigrationBuilder builder) {
		String oldTable = builder.getOldTable();
		String[] oldColumns = builder.getOldColumns();
		String[] newColumns = builder.getNewColumns();
		String newTable = builder.getNewTable();
		if (TextUtils.isEmpty(oldTable) || TextUtils.isEmpty(newTable)
				|| builder.getEntityClass() == null) {
			throw new IllegalArgumentException("数据库迁移构建数据错误");
		}
		if (oldColumns == null || newColumns == null) {
			throw new IllegalArgumentException("数据库迁移构建数据错误");
		}
		Logger.logDebug("迁移表数据开始");
		Logger.logDebug("表信息:oldTab=" + oldTable + "--newTab=" + newTable);
		Logger.logDebug("列信息:oldColums=" + Arrays.toString(oldColumns) + "--newColums="
				+ Arrays.toString(newColumns));
		AppDatabase dbHelper = AppDatabase.getInstance(UxinApplication
				.getContext());
		// The old table is renamed before createTable runs, so its name is free, and the rows are
		// read back from this copy.
		String backUpTableName = oldTable + "_back_up";
		{
			String sql = "alter table " + oldTable + " rename to "
					+ backUpTableName;
			db.execSQL(sql);
			Logger.logDebug("重命名旧表:" + sql);
		}

		String newColumnsJoin = joinColumns(newColumns);
		String oldColumnsJoin = joinColumns(oldColumns);
		{
			dbHelper.createTable(builder.getEntityClass());
			Logger.logDebug("创建新表:newTab=" + newTable);
		}
		// 转化旧表数据到新表
		{
			// With oldColumns {"a","b"} and newColumns {"x","y"}, this builds "insert into message
			// (x,y) select a,b  from t_msg_back_up".
			String sql = "insert into " + newTable + " (" + newColumnsJoin
					+ ") select " + oldColumnsJoin + "  from "
					+ backUpTableName;
			db.execSQL(sql);
			Logger.logDebug("迁移数据:" + sql);
		}
		// 删除临时表备份
		{
			// Reached only if the copy succeeded, because an exception from the INSERT leaves the
			// method first. Whether the rename is then undone depends on the caller's transaction,
			// as in migrateMessageTables.
			String sql = "drop table if exists " + backUpTableName;
			db.execSQL(sql);
			Logger.logDebug("删除临时表表:" + sql);
		}
		Logger.logDebug("迁移表数据结束");
	}

	/**
	 * Maps subjecttype to message_type and isread to is_read; the other six columns keep their
	 * names.
	 */
	private void migrateSystemPushLog(SQLiteDatabase db) {
		MigrationBuilder builder = new MigrationBuilder();
		String oldTable = "t_xitongtuijian_log";
		String[] oldColumns = { "subjecttype", "content", "created_at",
				"message_id", "message_source", "select_info",
				"is_all_read", "isread" };
		String[] newColumns = { "message_type", "content", "created_at",
				"message_id", "message_source", "select_info",
				"is_all_read", "is_read" };
		String newTable = "message";
		builder.setOldTable(oldTable).setOldColumns(oldColumns)
				.setNewColumns(newColumns).setNewTable(newTable)
				.setEntityClass(Message.class);
		migrateTable(db, builder);
	}

	/**
	 * Maps is_new to is_read_static and reciver_id to receiver_id. is_sign must already exist in
	 * t_xitongtuijian, as added by upgradeSignedItem, or the SELECT fails.
	 */
	private void migrateSystemPush(SQLiteDatabase db) {
		MigrationBuilder builder = new MigrationBuilder();
		String oldTable = "t_xitongtuijian";
		String[] oldColumns = { "sender_id", "message_type", "content",
				"is_new", "reciver_id", "message_id", "message_source",
				"is_read", "created_at", "is_sign" };
		String[] newColumns = { "sender_id", "message_type", "content",
				"is_read_static", "receiver_id", "message_id",
				"message_source", "is_read", "created_at", "is_sign" };
		String newTable = "message";
		builder.setOldTable(oldTable).setOldColumns(oldColumns)
				.setNewColumns(newColumns).setNewTable(newTable)
				.setEntityClass(Message.class);
		migrateTable(db, builder);
	}

	/**
	 * All three message migrations target the same "message" table and Message entity. Here the
	 * msg_-prefixed columns are renamed, e.g. msg_txt to content and msg_audio_lenght to
	 * audio_length.
	 */
	private void migrateMsg(SQLiteDatabase db) {
		MigrationBuilder builder = new MigrationBuilder();
		String oldTable = "t_msg";
		String[] oldColumns = { "msg_txt", "msg_create_time", "sender_id",
				"receiver_id", "group_id", "msg_type", "msg_id", "msg_audio",
				"msg_source_image", "msg_process_image", "msg_iscoming",
				"msg_read_state", "msg_send_state", "msg_audio_lenght" };
		String[] newColumns = { "content", "created_at", "sender_id",
				"receiver_id", "group_id", "message_type", "message_id",
				"audio_path", "source_image_url", "thumb_image_url", "is_come",
				"is_read", "send_state", "audio_length" };
		String newTable = "message";
		builder.setOldTable(oldTable).setOldColumns(oldColumns)
				.setNewColumns(newColumns).setNewTable(newTable)
				.setEntityClass(Message.class);

		migrateTable(db, builder);
	}

	/**
	 * Joins the names with bare commas, no spaces or quoting: {"f_id","sort"} gives "f_id,sort".
	 * An empty array makes substring(0, -1) throw StringIndexOutOfBoundsException, and a null
	 * array throws NullPointerException.
	 */
	public String joinColumns(String[] oldColumns) {
		StringBuffer oldColumBuilder = new StringBuffer();
		int oldLen = oldColumns.length;
		for (int i = 0; i < oldLen; ++i) {
			oldColumBuilder.append(oldColumns[i]).append(",");
		}
		String oldColumnsJoin = oldColumBuilder.toString();
		oldColumnsJoin = oldColumnsJoin.substring(0,
				oldColumnsJoin.length() - 1);
		return oldColumnsJoin;
	}

	/**
	 * Any exception from MessageDao is printed and swallowed.
	 */
	public void syncData() {
		try {

			MessageDao mDao = new MessageDao();
			mDao.markAllReceived();
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
		}
	}

	/**
	 * No exception handling, so a failure from createTable reaches the caller.
	 */
	public void createSnTables(Context context) {
		AppDatabase.getInstance(context).createTable(SnSendmessagelog.class);
		AppDatabase.getInstance(context).createTable(SnSchool.class);
	}

	/**
	 * Not wrapped in try, so the ALTER failing, e.g. because is_sign already exists, propagates
	 * and skips the SignedItem table creation.
	 */
	public void upgradeSignedItem(Context context,SQLiteDatabase db) {
		// 为系统通知添加字段
		db.execSQL("alter table t_xitongtuijian add column is_sign Integer");
		AppDatabase.getInstance(context).createTable(SignedItem.class);
	}
	
	/**
	 * Rebuilds t_friend and t_groupFriend with explicit CREATE statements inside one transaction.
	 * The empty catch skips setTransactionSuccessful, so any failure rolls back both rebuilds
	 * without logging anything.
	 */
	public void  upgradeFriendTables(SQLiteDatabase db){
		// 修改t_friend和t_groupfriend表结构
		try {
			db.beginTransaction();
			Logger.logDebug("修改Friend表结构start");
			{
				String[] columns = {"f_id","f_name","real_name","sex",
						"header_image_url","mobile","sign","sort","user_type",
						"school_id"};
				String tableName = "t_friend";
				String backUpTableName = tableName + "_back_up";
				String newJoins = joinColumns(columns);
				String sql;
				// 重命名旧表
				{
					sql = "alter table " + tableName + " rename to "
							+ backUpTableName;
					db.execSQL(sql);
				}
				// 删除旧表
				{
					// The rename has already freed the name, so this drop normally finds nothing;
					// "if exists" keeps it from failing.
					sql = "drop table if exists " + tableName;
					db.execSQL(sql);
				}
				// 重建新表
				{
					// The new schema includes children_account, which is not in the copy list, so
					// copied rows get NULL there.
					sql = "create table t_friend(f_id text not null primary key, user_type text, school_id text, f_name text, real_name text, sex text, header_image_url text, mobile text, sort text, children_account text, sign text);";
							db.execSQL(sql);
				}
				// 转化旧表数据到新表
				{
					// Copies the same column names from the backup, so every name in columns must
					// exist in the old t_friend.
					sql = "insert into " + tableName + " (" + newJoins
							+ ") select " + newJoins + "  from "
							+ backUpTableName;
					db.execSQL(sql);
				}
			}
			Logger.logDebug("修改Friend表结构end");
			Logger.logDebug("修改GroupFriend表结构start");
			{
				String[] columns = {"g_id","f_id","f_name","real_name","user_type","sort","header_image_url"};
				String tableName = "t_groupFriend";
				String backUpTableName = tableName + "_back_up";
				String newJoins = joinColumns(columns);
				String sql;
				// 重命名旧表
				{
					sql = "alter table " + tableName + " rename to "
							+ backUpTableName;
					db.execSQL(sql);
				}
				// 删除旧表
				{
					sql = "drop table if exists " + tableName;
					db.execSQL(sql);
				}
				// 重建新表
				{
					// The composite primary key (g_id, f_id) makes the copy fail if the old table
					// holds duplicate pairs, which rolls back the t_friend rebuild too.
					sql = "create table t_groupFriend(g_id text not null, f_id text not null, f_name text, real_name text, user_type text, sort text, header_image_url text, constraint id primary key (g_id,f_id))";
					db.execSQL(sql);
				}
				// 转化旧表数据到新表
				{
					sql = "insert into " + tableName + " (" + newJoins
							+ ") select " + newJoins + "  from "
							+ backUpTableName;
					db.execSQL(sql);
				}
			}
			Logger.logDebug("修改GroupFriend表结构end");
			db.setTransactionSuccessful();
		} catch (Exception exc) {

		} finally {
			db.endTransaction();
		}
	}
	
	public void createAppItemStateTable(Context context){
		// Failure is printed and ignored, so the caller cannot tell whether the table exists.
		try {
			AppDatabase.getInstance(context).createTable(
					AppItemState.class);
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
		}
	}
	
	/**
	 * No exception handling; createTemplateTablesAndAddPost creates the same two tables again.
	 */
	public void dropTemplateTables(Context context,SQLiteDatabase db){
		AppDatabase.getInstance(context).dropTable(TemplateGroup.class);
		AppDatabase.getInstance(context).dropTable(TemplateContent.class);
	}
	
	/** 数据库表更新 */
	public void migrateMessageTables(SQLiteDatabase db) {
		// Runs all steps in one transaction on db, and the order is fixed by the existing step
		// comments. Any exception skips setTransactionSuccessful, so endTransaction rolls back
		// whatever ran on db; the error is logged and not rethrown.
		try {
			db.beginTransaction();
			// 迁移消息表t_msg
			migrateMsg(db);
			// 迁移系统推送表t_xitongtuijian
			migrateSystemPush(db);
			// 迁移系统推送日志表t_xitongtuijian_log
			migrateSystemPushLog(db);
			// 删除废弃表
			db.execSQL("drop table if exists t_latest_msg");
			// 创建需要创建的表
			{
				AppDatabase.getInstance(UxinApplication.getContext())
						.createTable(Topic.class);
				AppDatabase.getInstance(UxinApplication.getContext())
						.createTable(TopicComment.class);
				AppDatabase.getInstance(UxinApplication.getContext())
						.createTable(TopicLike.class);
			}
			db.setTransactionSuccessful();
		} catch (Exception exc) {
			exc.printStackTrace();
			Logger.logDebug("迁移表数据出错" + exc.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	public void createAppNewStateTable(Context context,SQLiteDatabase db){
		// Both steps share one try, so if createTable throws, the submitter_id column is not
		// added.
		try {
			AppDatabase.getInstance(context).createTable(
					AppNewState.class);
			db.execSQL("alter table message_theme add column submitter_id text");
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
		}
	}
	
	/** 创建可评论相关的表 */
	public void createThemeTables(SQLiteDatabase db) {
		// An exception from any createTable skips setTransactionSuccessful; endTransaction then
		// rolls back whatever ran on db, and the error is logged but not rethrown.
		try {
			db.beginTransaction();
			// 创建需要创建的表
			{
				AppDatabase.getInstance(UxinApplication.getContext())
						.createTable(HWContent.class);
				AppDatabase.getInstance(UxinApplication.getContext())
						.createTable(MessageTheme.class);
				AppDatabase.getInstance(UxinApplication.getContext())
						.createTable(ThemeComment.class);
				AppDatabase.getInstance(UxinApplication.getContext())
						.createTable(ThemeLike.class);
			}
			db.setTransactionSuccessful();
		} catch (Exception exc) {
			exc.printStackTrace();
			Logger.logDebug("创建可评论表出错" + exc.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	public void addHwContentColumns(Context context,SQLiteDatabase db) {
		// If the first ALTER fails, e.g. because class_info already exists, the second is skipped
		// as well.
		try {
			db.execSQL("alter table hw_content add column class_info text");
			db.execSQL("alter table hw_content add column extension_field text");
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
		}
	}
	
	public void addTeacherInChargeColumn(SQLiteDatabase db) {
		try {
			db.execSQL("alter table t_group add column teacher_in_charge text");
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
		}
	}
	
	public void createTemplateTablesAndAddPost(SQLiteDatabase db){
		try {
			// The is_all_post column is added only after both tables were created without an
			// exception.
			AppDatabase.getInstance(UxinApplication
					.getContext()).createTable(TemplateGroup.class);
			
			AppDatabase.getInstance(UxinApplication
					.getContext()).createTable(TemplateContent.class);
			
			db.execSQL("alter table hw_content add column is_all_post integer");
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
		}
	}

	public void addYjtGroupIdColumn(SQLiteDatabase db){
		try {
			db.execSQL("alter table t_group add column yjt_group_id text");
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
		}
	}
	
	public void addAllPostReadColumn(SQLiteDatabase db){
		try {
			db.execSQL("alter table message_theme add column is_all_post_read integer");
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
		}
	}
	public void addBatchIdColumn(SQLiteDatabase db){
		try {
			db.execSQL("alter table hw_content add column batch_id text");
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
		}
	}
	
	public void addThemeExtensionField(SQLiteDatabase db){
		try {
			db.execSQL("alter table message_theme add column extension_field text");
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
		}
	}
	
	public void addChildrenAccountColumn(SQLiteDatabase db){
		try {
			// After upgradeFriendTables the column already exists, so this ALTER fails and the
			// error is only printed.
			db.execSQL("alter table t_friend add column children_account text");
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
		}
	}
	
	public void addCuijiaoColumn(SQLiteDatabase db){
		try {
			db.execSQL("alter table hw_content add column is_cuijiao integer");
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
		}
	}
	
	public void addMessageJsonColumn(SQLiteDatabase db){
		try {
			db.execSQL("alter table favorites_list add column message_json text");
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
		}
	}
	
}
