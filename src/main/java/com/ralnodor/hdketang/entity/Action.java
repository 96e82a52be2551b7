/*
 * Enum of four message actions, each holding a display label that toString returns in place of the
 * constant name.
 */
package com.ralnodor.hdketang.entity;

public enum Action {

	COPY("复制"), DELETE("删除"), FORWARD("转发"), RESEND("重发");

	private String action_name;

	private Action(String name) {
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
