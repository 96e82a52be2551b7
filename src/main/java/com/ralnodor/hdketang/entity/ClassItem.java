/*
 * Holds the school, grade and class ids of one class.
 */
package com.ralnodor.hdketang.entity;

public class ClassItem {
	private String class_id;
	private String grade_id;
	private String school_id;

	public ClassItem() {
	}

	/**
	 * Arguments come in school, grade, class order; e.g. new ClassItem("s1","g2","c3") makes
	 * getClassId return "c3" and getGradeId return "g2".
	 */
	public ClassItem(String schoolid, String gradeid, String classid) {
		school_id = schoolid;
		class_id = classid;
		grade_id = gradeid;
	}

	public String getClassId() {
		return class_id;
	}

	public String getGradeId() {
		return grade_id;
	}

	public String getSchoolId() {
		return school_id;
	}

	public void setClassId(String class_id) {
		this.class_id = class_id;
	}

	public void setGradeId(String grade_id) {
		this.grade_id = grade_id;
	}

	public void setSchoolId(String school_id) {
		this.school_id = school_id;
	}

}
