/*
 * Stores a student's grade, stage, ID document, contact, account, number and name as ORMLite
 * columns, plus an error text and result code that are not persisted.
 */
package com.ralnodor.hdketang.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class StudentInfo implements ApplicationEntity{
	
	/**
	 * Integer key generated by the database on insert; it stays null until then.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;
	
	@DatabaseField(canBeNull = true)
	public String gradeCode;
	
	/**证件类型*/
	@DatabaseField(canBeNull = true)
	public String cardType;
	
	/**证件号码*/
	@DatabaseField(canBeNull = true) 
	public String patCard;

	@DatabaseField(canBeNull = true)
	public String concatNumber;
	
	@DatabaseField(canBeNull = true)
	public String studentAccount;
	
	@DatabaseField(canBeNull = true)
	public String studentNumber;
	
	@DatabaseField(canBeNull = true)
	public String studentId;
	
	@DatabaseField(canBeNull = true)
	public String studyStageCode;
	
	@DatabaseField(canBeNull = true)
	public String realName;
	
	@DatabaseField(canBeNull = true)
	public String studyStageName;

	
	/**
	 * error and result have no column and never reach the database; they start as null and 0.
	 */
	private String error;
	private int result;
	
	public String getError() {
		return error;
	}
	public int getResult() {
		return result;
	}

	public String getStudentNumber() {
		return studentNumber;
	}

	public String getStudyStageCode() {
		return studyStageCode;
	}

	public void setError(String error) {
		this.error = error;
	}
	
	public void setResult(int result) {
		this.result = result;
	}
	
	public void setStudentNumber(String studentNumber) {
		this.studentNumber = studentNumber;
	}
	
	public void setStudyStageCode(String studyStageCode) {
		this.studyStageCode = studyStageCode;
	}

	/**
	 * Only error and result appear, so a fresh object prints StudentInfo [error=null, result=0].
	 */
	@Override
	public String toString() {
		return "StudentInfo [error=" + error + ", result=" + result + "]";
	}
	
}
