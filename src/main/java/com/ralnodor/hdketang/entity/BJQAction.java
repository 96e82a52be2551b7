/*
 * Enum of two photo-source actions whose toString returns the display label rather than the
 * constant name.
 */
package com.ralnodor.hdketang.entity;

public enum BJQAction {

	CAMERA("拍照"), ALBUM("相册");

	private String action_name;

	private BJQAction(String name) {
		this.action_name = name;
	}

	public String getAction_name() {
		return action_name;
	}

	@Override
	public String toString() {
		return this.action_name;
	}
}
