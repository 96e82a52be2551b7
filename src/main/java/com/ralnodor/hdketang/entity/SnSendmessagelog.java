/*
 * Holds one sent message's content, sender, school and message ids, creation time and read flag as
 * ORMLite-mapped fields, without a @DatabaseTable annotation.
 */
package com.ralnodor.hdketang.entity;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

public class SnSendmessagelog implements ApplicationEntity,Serializable{

	
	/**
	 * A required column, not declared as the ORMLite id.
	 */
	@DatabaseField(canBeNull = false)
	private Integer id;

	@DatabaseField(canBeNull = true)
	private String content;

	@DatabaseField(canBeNull = true)
	private String senderId;

	@DatabaseField(canBeNull = true)
	private Date createTime;

	/**
	 * The column defaults to 0 when a row is inserted without a value; the Java field itself still
	 * starts as null.
	 */
	@DatabaseField(canBeNull = true,defaultValue="0")
	private Integer isRead;

	//学校ID
	@DatabaseField(canBeNull = true)
	private String schoolId;
	
	//消息ID
	@DatabaseField(canBeNull = true)
	private Integer messageId;
	
	public Integer getMessageId() {
		return messageId;
	}

	public void setMessageId(Integer messageId) {
		this.messageId = messageId;
	}

	/**
	 * No-argument constructor for ORMLite reads.
	 */
	public SnSendmessagelog() {
		super();
	}

	public SnSendmessagelog(Integer id) {
		super();
		this.id = id;
	}

	/**
	 * Accepts a Timestamp, a Date subclass, and stores it in the Date field; isRead, schoolId and
	 * messageId stay null.
	 */
	public SnSendmessagelog(Integer id, String content, String senderId,
			Timestamp createTime) {
		super();
		this.id = id;
		this.content = content;
		this.senderId = senderId;
		this.createTime = createTime;
	}

	public String getContent() {
		return content;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public Integer getId() {
		return id;
	}

	public Integer getIsRead() {
		return isRead;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setIsRead(Integer isRead) {
		this.isRead = isRead;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

}
