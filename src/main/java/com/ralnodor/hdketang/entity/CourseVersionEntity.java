/*
 * Serializable course version record. It keeps names and codes for stage, grade, term, subject and
 * version, a selection flag, and a method that builds a summary string.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

public class CourseVersionEntity implements Serializable{
	private static final long serialVersionUID = 1L;

	public String courseId; // 选择班级id
	
	public String courseVersionId; // 所选版本
	
	public String studyStage;  // 学段
	
	public String grade;       // 年级
	
	public String term;        // 学期
	
	public String subject;     // 学科名称
	
	public String version;     // 版本名称
	
	public String pic;         // 图片地址
	
	public String ksId;
	
	public String ksName;
	
	public String gradeCode;
	
	public String termCode;
	
	public String subjectCode;
	
	public String versionCode;
	
	public String studyStageCode;
	
	public String bookId;
	
	public String bookOptionCode;
	
	public String bookOptionName;
	
	public String bookNote;
	
	public String displayOrder;
	
	public String setTime;
	
	/**
	 * Starts unselected.
	 */
	public boolean isChecked = false;
	
	/**
	 * Joins grade, term, subject and version with dots, and a null shows as "null"; e.g. "G1",
	 * null, "S", "V" gives "G1.null.S.V".
	 */
	public String getAllVersion() {
		StringBuilder builder = new StringBuilder();
		builder.append(grade);
		builder.append(".");
		builder.append(term);
		builder.append(".");
		builder.append(subject);
		builder.append(".");
		builder.append(version);
		return builder.toString();
	}
}
