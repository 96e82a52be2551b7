/*
 * Enum of seven content categories, each pairing a display name with a type string from "0" to
 * "6".
 */
package com.ralnodor.hdketang.entity;

public enum Categorys {
	NEWEST("最新", "0"), LEARNING_METHOD("学法", "1"), CELEBRITY("名人", "2"), START_TEACHER(
			"名师", "3"), PARENT_CHILD("亲子", "4"), HEALTH("健康", "5"), BEFORE_TEST(
			"考前", "6");

	private String item_name;
	private String item_type;

	private Categorys(String name, String type) {
		this.item_name = name;
		this.item_type = type;
	}

	public String getItem_name() {
		return item_name;
	}

	public String getItem_type() {
		return item_type;
	}

	/**
	 * The setters change the shared enum constant, so a new value is seen everywhere that constant
	 * is used.
	 */
	public void setItem_name(String item_name) {
		this.item_name = item_name;
	}

	public void setItem_type(String item_type) {
		this.item_type = item_type;
	}

}
