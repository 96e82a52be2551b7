/*
 * Result of a course version query: the item list, an integer result, error text, a current index
 * and a set marker, all with plain accessors.
 */
package com.ralnodor.hdketang.entity;

import java.util.List;

public class CourseVersionResult {

	/**
	 * Defaults to 0; nothing here checks it against the size of items.
	 */
	private int curIndex;
	
	private String error;
	private List<CourseVersionEntity> items;
	private int result;
	private String seted;

	public int getCurIndex() {
		return curIndex;
	}
	
	public String getError() {
		return error;
	}

	public List<CourseVersionEntity> getItems() {
		return items;
	}

	public int getResult() {
		return result;
	}

	public String getSeted() {
		return seted;
	}

	public void setCurIndex(int curIndex) {
		this.curIndex = curIndex;
	}
	
	public void setError(String error) {
		this.error = error;
	}

	public void setItems(List<CourseVersionEntity> items) {
		this.items = items;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setSeted(String seted) {
		this.seted = seted;
	}
	
}
