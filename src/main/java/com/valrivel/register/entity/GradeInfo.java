/*
 * A plain serializable grade record with public fields. Its classes nest as ClassInfo, which adds
 * the owning school's id to SSOClassInfo.
 */
package com.valrivel.register.entity;

import com.ralnodor.hdketang.entity.SSOClassInfo;

import java.io.Serializable;
import java.util.List;

/**
 * 学校的一个年级及其班级列表。
 */
public class GradeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Public and unchecked; each field stays null until set.
	 */
	public String gradeCode;
	public String gradeName;
	public List<ClassInfo> shoolClasses;

	/**
	 * 年级下的一个班：SSOClassInfo 的字段，加上所属学校。
	 */
	public static class ClassInfo extends SSOClassInfo {
		private static final long serialVersionUID = 1L;

		public String schoolId;
	}
}
