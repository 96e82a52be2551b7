/*
 * Serializable holder for the values that set up a page's title bar: a title, a reload flag kept
 * as a string, a link and an optional right-hand item. Its fields are public and also reachable
 * through getters and setters, none of which check values.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

/**
 * 标题栏html参数实体
 */
public class WebTitleParamsEntity implements Serializable{
    public String title;//当前页面标题
    public String isNeedReloadThisPage;
    public String url;//当前页面需要跳转链接
	public RightItem rightItem;
    
	public String getIsNeedReloadThisPage() {
		return isNeedReloadThisPage;
	}

	public RightItem getRightItem() {
		return rightItem;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setIsNeedReloadThisPage(String isNeedReloadThisPage) {
		this.isNeedReloadThisPage = isNeedReloadThisPage;
	}

	public void setRightItem(RightItem rightItem) {
		this.rightItem = rightItem;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * RightItem must itself be Serializable, or serializing a parent with a non-null rightItem
	 * would throw NotSerializableException.
	 */
	public static class RightItem implements Serializable{
		public String ItemTitle;// 右侧按钮标题
		public String ItemUrl;//右侧菜单显示链接
		public String ImageUrl;//右侧显示图片链接
	}
}
