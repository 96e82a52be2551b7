/*
 * ORMLite row for app_new_state. It holds one prompt category per row, a flag in code and an
 * optional text in msg.
 */
package com.ralnodor.hdketang.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 新消息提示状态：每类提示一行（id 为下面的 TYPE_ 常量），type 为消息类型，code 为 1 表示有新内容
 */
@DatabaseTable(tableName = "app_new_state")
public class AppNewState {
	/**
	 * These values serve as row ids, so each category has at most one stored row. A new category
	 * needs a new constant that is distinct from these four.
	 */
	public static final int TYPE_NOTICE = 1;
	public static final int TYPE_HOMEWORK = 2;
	public static final int TYPE_ONLINE_HOMEWORK = 3;
	public static final int TYPE_PREVIEW_HOMEWORK = 4;

	@DatabaseField(id = true)
	private int id;

	@DatabaseField
	private int type;

	@DatabaseField
	private int code;

	/**
	 * msg is a plain text column. The class never reads it and it stays null unless set.
	 */
	@DatabaseField
	private String msg;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
