/*
 * Holds what the registration steps fill in, as a serializable bean of plain getters and setters
 * that do no checks. role and isNewReg are the only values given a meaning here. isTeacher reads
 * only its argument, never this object's own card number.
 */
package com.valrivel.register.entity;

import java.io.Serializable;

/**
 * 注册流程中填写的账号信息，整个对象存在偏好里（AccountInfoCache），各步骤读出、补充后再存回。
 */
public class AcountInfo2 implements Serializable {
	/**
	 * Kept fixed so stored copies still read back after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 注册身份，与 AppConfig 的角色值一致：学生 "1"，教师（默认角色）"3"。
	 */
	public static class RoleDefine {
		/**
		 * The values stored through setRole; role starts at 0, which matches neither.
		 */
		public static final int student = 1;
		public static final int teacher = 3;
	}

	/** 0 until a role is chosen on the business screen. */
	private Integer role = 0;
	private String username;
	private String mobile;
	private String realname;
	private String passwrod;
	private String validationCode;
	/** 教育卡号：教师卡以 "T" 开头，学生卡以 "S" 开头。 */
	private String jiaoyuka;
	private String eduCardUsername;
	/** 1：该卡还没有账号，要新注册；0：已有账号。 */
	private int isNewReg;
	private String dianzixueshengzhengmobile;
	/**
	 * Three fixed slots rather than a list.
	 */
	private String parentmobile1;
	private String parentmobile2;
	private String parentmobile3;

	/**
	 * 按教育卡号判断注册身份：以 "T"（不分大小写）开头的是教师卡。
	 */
	public boolean isTeacher(Object eduCard) {
		// The card is trimmed and upper-cased first, so " t1001" counts as a teacher card while
		// "S1001" and null do not.
		return eduCard != null && eduCard.toString().trim().toUpperCase().startsWith("T");
	}

	/**
	 * Returns null only if null was passed to setRole, since the field starts at 0.
	 */
	public Integer getRole() {
		return role;
	}

	public void setRole(Integer role) {
		this.role = role;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getPasswrod() {
		return passwrod;
	}

	public void setPasswrod(String passwrod) {
		this.passwrod = passwrod;
	}

	public String getValidationCode() {
		return validationCode;
	}

	public void setValidationCode(String validationCode) {
		this.validationCode = validationCode;
	}

	public String getJiaoyuka() {
		return jiaoyuka;
	}

	public void setJiaoyuka(String jiaoyuka) {
		this.jiaoyuka = jiaoyuka;
	}

	public String getEduCardUsername() {
		return eduCardUsername;
	}

	public void setEduCardUsername(String eduCardUsername) {
		this.eduCardUsername = eduCardUsername;
	}

	/**
	 * Reads 0, the existing-account value, until setIsNewReg is called.
	 */
	public int getIsNewReg() {
		return isNewReg;
	}

	public void setIsNewReg(int isNewReg) {
		this.isNewReg = isNewReg;
	}

	public String getDianzixueshengzhengmobile() {
		return dianzixueshengzhengmobile;
	}

	public void setDianzixueshengzhengmobile(String dianzixueshengzhengmobile) {
		this.dianzixueshengzhengmobile = dianzixueshengzhengmobile;
	}

	public String getParentmobile1() {
		return parentmobile1;
	}

	public void setParentmobile1(String parentmobile1) {
		this.parentmobile1 = parentmobile1;
	}

	public String getParentmobile2() {
		return parentmobile2;
	}

	public void setParentmobile2(String parentmobile2) {
		this.parentmobile2 = parentmobile2;
	}

	public String getParentmobile3() {
		return parentmobile3;
	}

	public void setParentmobile3(String parentmobile3) {
		this.parentmobile3 = parentmobile3;
	}
}
