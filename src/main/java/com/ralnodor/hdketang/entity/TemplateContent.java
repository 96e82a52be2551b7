/*
 * ORMLite row in template_members for one template text, ordered by order_num and tagged with a
 * required type_id, the column name TemplateGroup uses for its key.
 */
package com.ralnodor.hdketang.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "template_members")
public class TemplateContent implements Serializable {
	
	public static final String TYPE_ID = "type_id";
	
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String content;
	@DatabaseField
	public String create_time;
	@DatabaseField
	public int order_num;
	@DatabaseField(canBeNull = false)
	public String type_id;

	/**
	 * Returns only content, so anything rendering by toString shows the text.
	 */
	@Override
	public String toString() {
		return content;
	}
	
 
}
