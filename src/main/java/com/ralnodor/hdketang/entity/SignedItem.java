package com.ralnodor.hdketang.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="homework_signed_list")
public class SignedItem{

	@DatabaseField(generatedId = true)
	public int id;
	
	@DatabaseField(defaultValue="")
	public String message_id;
	
	public int getId() {
		return id;
	}

	/**
	 * Getter named after the field; its setter is setMessageId.
	 */
	public String message_id() {
		return message_id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMessageId(String messageId) {
		this.message_id = messageId;
	}
	
	
}
