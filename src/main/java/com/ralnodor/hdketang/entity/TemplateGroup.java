/*
 * ORMLite row in template_group keyed by a string id in the type_id column, with in-memory content
 * and child-group lists.
 */
package com.ralnodor.hdketang.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "template_group")
public class TemplateGroup implements Serializable {
	
	public static final String TYPE_ID = "type_id";
	/**
	 * id = true makes this a caller-supplied key, not a generated one.
	 */
	@DatabaseField(id = true,columnName=TYPE_ID)
	public String id;
	@DatabaseField(canBeNull = false)
	public String type_name;
	@DatabaseField
	public String create_time;
	@DatabaseField
	public int order_num;
	
	/**
	 * These fields and the lists below have no column; the lists start empty rather than null.
	 */
	public String user_type;
	public String pid;
	
	public List<TemplateContent> content_list = new ArrayList<TemplateContent>();
	public List<TemplateGroup> child_group = new ArrayList<TemplateGroup>();
	
}
