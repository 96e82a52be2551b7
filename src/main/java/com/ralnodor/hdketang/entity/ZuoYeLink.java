/*
 * Plain mutable holder for three int fields and three string fields, each with a getter and setter
 * that pass values straight through without checks. Unset ints read as 0 and unset strings as
 * null, and unlike WebTitleParamsEntity the class is not Serializable.
 */
package com.ralnodor.hdketang.entity;

public class ZuoYeLink {
	private int leftPicResId;
	private String title;
	private int messageType;
	private String titletip;
	private String time;
	private int notice_pop;

	public int getLeftPicResId() {
		return this.leftPicResId;
	}

	public int getMessageType() {
		return this.messageType;
	}

	public int getNotice_pop() {
		return this.notice_pop;
	}

	public String getTime() {
		return this.time;
	}

	public String getTitle() {
		return this.title;
	}

	public String getTitletip() {
		return this.titletip;
	}

	public void setLeftPicResId(int leftPicResId) {
		this.leftPicResId = leftPicResId;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public void setNotice_pop(int notice_pop) {
		this.notice_pop = notice_pop;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitletip(String titletip) {
		this.titletip = titletip;
	}

}
