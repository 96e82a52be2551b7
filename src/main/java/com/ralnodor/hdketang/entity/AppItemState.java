/*
 * ORMLite row for the appItemState table that holds one integer state for each application type.
 * noUpdateSign has no @DatabaseField, so it lives only in memory and is never stored.
 */
package com.ralnodor.hdketang.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 教学应用图标的更新状态（服务器 hw_msgs 下发），每种应用一行，id 与 type 相同
 */
@DatabaseTable(tableName = "appItemState")
public class AppItemState {

	/** code 的取值：已查看、无更新 (TeachingApplistActivity.markNewItems: 1 为未更新) */
	public int noUpdateSign = 1;

	/**
	 * id is the primary key, and setting it equal to type leaves each application type with a
	 * single row.
	 */
	@DatabaseField(id = true)
	private int id;

	/** 应用类型 */
	@DatabaseField
	private int type;

	/** 1 表示无更新, 其他值表示有更新未查看 */
	@DatabaseField
	private int code;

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
}
