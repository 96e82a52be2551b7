/*
 * Adds an integer version_no to the fields of BaseEntity.
 */
package com.ralnodor.hdketang.entity;

public class TemplateVerionInfo extends BaseEntity {
	public int version_no;
	
	 
}
