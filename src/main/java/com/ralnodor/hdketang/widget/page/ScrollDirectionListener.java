/*
 * Callbacks the list's scroll listener fires by scroll direction.
 */
package com.ralnodor.hdketang.widget.page;

public interface ScrollDirectionListener {
	/**
	 * Up
	 */
	public void onScrollUp();
	/**
	 * Down
	 */
	public void onScrollDown();
}
