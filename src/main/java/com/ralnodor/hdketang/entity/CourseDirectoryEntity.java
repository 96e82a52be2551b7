/*
 * Serializable course directory node that keeps its url, name, parent id, order and related codes
 * as public strings, with no logic.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

public class CourseDirectoryEntity implements Serializable{
	private static final long serialVersionUID = 1L;

	public String ks_url;
	
	public String name;
	
	public String pid;
	
	public String order;
	
	public String feinumber;
	
	public String code;
	
	public String isUnit;
	
	public String endflag;
	
	public String rSubject;
	
	public String allname;
	
	public String rGrade;
	
	public String feitype;
	
	public String view_type;
}
