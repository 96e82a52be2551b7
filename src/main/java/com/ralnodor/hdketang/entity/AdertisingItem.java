/*
 * Maps one advertising entry to the ORMLite table adertising_list. ORMLite reads and writes the
 * public fields directly. The camel-case getters and setters give other code access to the same
 * fields.
 */
package com.ralnodor.hdketang.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 广告列表
 */
@DatabaseTable(tableName = "adertising_list")
public class AdertisingItem {

	/** 数据库表主键id */
	@DatabaseField(generatedId = true)
	public int id;

	/** 服务器返回ID */
	@DatabaseField(defaultValue = "")
	public String batch_id;

	/*** 图片跳转地址 */
	@DatabaseField
	public String content_url;

	/** 图片地址 */
	@DatabaseField
	public String image_url;

	/**
	 * Stored with an empty-string column default, like batch_id, item_id and title; content_url
	 * and image_url have no default.
	 */
	@DatabaseField(defaultValue = "")
	public String item_type;

	@DatabaseField(defaultValue = "")
	public String item_id;

	/** 标题 */
	@DatabaseField(defaultValue = "")
	public String title;

	public String getBatchId() {
		return batch_id;
	}

	public String getContentUrl() {
		return content_url;
	}

	public int getId() {
		return id;
	}

	public String getImageUrl() {
		return image_url;
	}

	public String getItemId() {
		return item_id;
	}

	public String getItemType() {
		return item_type;
	}

	public String getTitle() {
		return title;
	}

	public void setBatchId(String batch_id) {
		this.batch_id = batch_id;
	}

	public void setContentUrl(String content_url) {
		this.content_url = content_url;
	}

	/**
	 * ORMLite fills id on insert because generatedId is true; a value set here is what later
	 * id-based updates or deletes match.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public void setImageUrl(String image_url) {
		this.image_url = image_url;
	}

	public void setItemId(String item_id) {
		this.item_id = item_id;
	}

	public void setItemType(String item_type) {
		this.item_type = item_type;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
