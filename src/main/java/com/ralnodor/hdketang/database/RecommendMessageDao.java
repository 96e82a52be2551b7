/*
 * Stores recommended-article messages in the t_recommand_type SQLite table, one row per message,
 * with the article fields taken from Message.Detail. saveMessage turns a Message into
 * ContentValues through toContentValues. The two query methods read rows back through parseCursor
 * and close the cursor in a finally block.
 */
package com.ralnodor.hdketang.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.DateUtil2;

import java.util.Date;

public class RecommendMessageDao {
	/**
	 * 键，表示主键
	 */
	public static final String ID = "id";
	/**
	 * 消息ID
	 */
	public static final String MESSAGE_ID = "message_id";
	/**
	 * 创建时间
	 */
	public static final String CREATED_AT = "created_at";

	/**
	 * 推荐文章的所要必须的field
	 */
	public static final String TITLE = "title";
	public static final String IMAGE_URL = "image_url";
	public static final String CONTENT_URL = "content_url";
	public static final String BATCH_ID = "batch_id";
	public static final String ITEM_ID = "item_id";
	/**
	 * item_type is declared not null in the table, so every saved Detail needs one;
	 * getMessagesByItemType filters on it.
	 */
	public static final String ITEM_TYPE = "item_type";
	/**
	 * 表
	 */
	public static final String TABLE_NAME = "t_recommand_type";
	/**
	 * 建表语句
	 */
	public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME
			+ " (" + ID + " integer primary key autoincrement, " +
			// MESSAGE_TYPE 必须存储
			RecommendMessageDao.MESSAGE_TYPE + " text not null, " + MESSAGE_ID + " text not null, "
			+ CREATED_AT + " text, " 
			+ TITLE + " text, " 
			+ IMAGE_URL + " text , " 
			+ CONTENT_URL + " text , "
			+ BATCH_ID + " text,"
			+ ITEM_ID + " text,"
			+ ITEM_TYPE+" text not null);";
	/**
	 * 消息类型字段
	 */
	private static final String MESSAGE_TYPE = "message_type";

	/**
	 * 关闭cursor
	 */
	private void closeQuietly(SQLiteDatabase sqliteDb, Cursor cursor) {
		// Only the cursor is closed; the null and isClosed checks let finally blocks call this
		// even when the query threw before a cursor existed.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * 插入消息，消息类型固定为5
	 * @return 插入结果
	 */
	public long saveMessage(Context context, Message messageObject) {
		// Stamps a missing created_at with the current time in yyyy-MM-dd HH:mm:ss form and forces
		// message_type to 5, writing both onto the caller's Message before building the row.
		String format = "yyyy-MM-dd HH:mm:ss";
		String currentTime = DateUtil2.formatDate(new Date(), format);
		if (TextUtils.isEmpty(messageObject.created_at)) {
			messageObject.created_at = currentTime;
		}
		messageObject.message_type = 5;
		ContentValues values = toContentValues(context, messageObject);
		return AppDatabase.getInstance(context).sqlInsert(TABLE_NAME, null,
				values);
	}

	/**
	 * 根据ID删除消息
	 */
	public long deleteMessage(Context context, String id) {
		// Deletes by the table's autoincrement id column, not by message_id.
		return AppDatabase.getInstance(context).sqlDelete(TABLE_NAME, ID + "=?",
				new String[] { id });
	}

	/**
	 * 获取所有的消息，按创建时间倒序
	 */
	public Group<Message> getAllMessages(Context context) {
		SQLiteDatabase sqliteDb = null;
		Cursor cursor = null;
		try {
			sqliteDb = AppDatabase.getInstance(context).getReadableDatabase();
			// Newest first by created_at; for timestamps in the yyyy-MM-dd HH:mm:ss form that
			// saveMessage writes, text order matches time order.
			cursor = sqliteDb.query(TABLE_NAME, null, null, null, null, null, "created_at"+" desc");
			return parseCursor(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(sqliteDb, cursor);
		}
		// null, not an empty group, signals a failed query.
		return null;
	}
	/**
	 * 按item_type分页查询消息，每次6条
	 * @param item_type 类型
	 * @param frist 起始行
	 */
	public Group<Message> getMessagesByItemType(Context context, String item_type, int frist){
		SQLiteDatabase sqliteDb = null;
		Cursor cursor = null;
		try {
			sqliteDb = AppDatabase.getInstance(context).getReadableDatabase();
			// The limit string frist,6 means skip frist rows then take six, so frist = 12 returns
			// the 13th to 18th newest rows of that item_type.
			cursor = sqliteDb.query(TABLE_NAME, null, "item_type" +"=?", new String[]{item_type}, null, null, "created_at"+" desc",frist+",6");
			return parseCursor(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(sqliteDb, cursor);
		}
		return null;
		
	}

	/**
	 * Reads each row into a Message with its Detail; message_type and the row id come back as
	 * ints, other fields as strings. The cursor is left open for the caller, and an empty result
	 * gives an empty group.
	 */
	public Group<Message> parseCursor(Cursor cursor) {
		if (cursor == null) {
			throw new IllegalArgumentException("cursor 不能为空");
		}
		Group<Message> messageGroup = new Group<Message>();
		while (cursor.moveToNext()) {
			Message messageObject = new Message();
			messageObject.setMessage_id(cursor.getString(cursor.getColumnIndex(MESSAGE_ID)));
			messageObject.setCreated_at(cursor.getString(cursor.getColumnIndex(CREATED_AT)));
			
			Message.Detail detail = new Message.Detail();
			detail.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
			detail.setImage_url(cursor.getString(cursor.getColumnIndex(IMAGE_URL)));
			detail.setContent_url(cursor.getString(cursor.getColumnIndex(CONTENT_URL)));
			detail.setBatch_id(cursor.getString(cursor.getColumnIndex(BATCH_ID)));
			detail.setItem_id(cursor.getString(cursor.getColumnIndex(ITEM_ID)));
			detail.setItem_type(cursor.getString(cursor.getColumnIndex(ITEM_TYPE)));
			messageObject.setDetail(detail);
			messageObject.setMessage_type(cursor.getInt(cursor
					.getColumnIndex(MESSAGE_TYPE)));
			messageObject.setId(cursor.getInt(cursor.getColumnIndex(ID)));

			messageGroup.add(messageObject);
		}
		return messageGroup;
	}

	/**
	 * 删除所有的消息
	 */
	public long deleteAllMessages(Context context) {
		// Passing a null where clause deletes every row of the table.
		return AppDatabase.getInstance(context).sqlDelete(TABLE_NAME, null, null);
	}

	/**
	 * 将对象转化为ContentValues。
	 */
	public ContentValues toContentValues(Context context, Message message) {
		// Maps fields to the column names declared above; if message.getDetail() returns null this
		// throws NullPointerException before any row is built.
		ContentValues values = new ContentValues();
		values.put(MESSAGE_ID, message.message_id);
		values.put(MESSAGE_TYPE, message.getMessage_type());
		values.put(CREATED_AT, message.getCreated_at());
		
		Message.Detail loadDetails = message.getDetail();
		values.put(TITLE, loadDetails.getTitle());
		values.put(IMAGE_URL, loadDetails.getImage_url());
		values.put(CONTENT_URL, loadDetails.getContent_url());
		values.put(BATCH_ID, loadDetails.getBatch_id());
		values.put(ITEM_ID, loadDetails.getItem_id());
		values.put(ITEM_TYPE, loadDetails.getItem_type());
		return values;
	}
}
