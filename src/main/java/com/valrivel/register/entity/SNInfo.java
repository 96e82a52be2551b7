/*
 * A plain serializable holder for a card's serial number and for the card id and types given after
 * checking it. All fields are public text that starts as null.
 */
package com.valrivel.register.entity;

import java.io.Serializable;

/**
 * 扫描或输入的学生卡序列号（SN）与校验后服务端给出的卡号和卡类型（type 为数字文本，2 北斗卡、5 手表）。
 */
public class SNInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String sn;
	public String card_id;
	public String type;
	public String cardType;

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public void setCard_id(String card_id) {
		this.card_id = card_id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
}
