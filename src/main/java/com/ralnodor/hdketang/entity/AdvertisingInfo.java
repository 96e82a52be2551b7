/*
 * Holds one advertising response envelope: an ads number, a creation time, a message type, a list
 * of AdertisingItem entries and a status code with its message, each reached through camel-case
 * accessors.
 */
package com.ralnodor.hdketang.entity;

import java.util.List;

public class AdvertisingInfo {
	private String ads_no;
	private String create_at;
	/**
	 * Holds the same ORMLite-mapped AdertisingItem objects; stays null until setMessageContent is
	 * called.
	 */
	private List<AdertisingItem> message_content;
	private String message_type;
	/**
	 * Starts at 0, so getStatusCode returns 0 when nothing sets it.
	 */
	private int status_code = 0;
	private String status_message;

	public String getAdsNo() {
		return ads_no;
	}

	public String getCreateAt() {
		return create_at;
	}

	public List<AdertisingItem> getMessageContent() {
		return message_content;
	}

	public String getMessageType() {
		return message_type;
	}

	public int getStatusCode() {
		return status_code;
	}

	public String getStatusMessage() {
		return status_message;
	}

	public void setAdsNo(String ads_no) {
		this.ads_no = ads_no;
	}

	public void setCreateAt(String create_at) {
		this.create_at = create_at;
	}

	public void setMessageContent(List<AdertisingItem> message_content) {
		this.message_content = message_content;
	}

	public void setMessageType(String message_type) {
		this.message_type = message_type;
	}

	public void setStatusCode(int status_code) {
		this.status_code = status_code;
	}

	public void setStatusMessage(String status_message) {
		this.status_message = status_message;
	}

}
