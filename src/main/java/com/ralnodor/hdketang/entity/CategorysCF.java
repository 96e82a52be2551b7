/*
 * Enum of two folder sources, local and online, each with a display name and a type string, "0" or
 * "1".
 */
package com.ralnodor.hdketang.entity;

public enum CategorysCF {
	LOCAL_FOLDER("本地文件夹", "0"), ONLINE_FOLDER("云盘资源", "1"), ;

	private String item_name;
	private String item_type;

	private CategorysCF(String name, String type) {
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
	 * The setters mutate the single shared constant for the whole process.
	 */
	public void setItem_name(String item_name) {
		this.item_name = item_name;
	}

	public void setItem_type(String item_type) {
		this.item_type = item_type;
	}

}
