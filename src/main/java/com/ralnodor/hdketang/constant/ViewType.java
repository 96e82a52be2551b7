/*
 * Two shared view tags: 1 for the default view and 2 for the alternate.
 */
package com.ralnodor.hdketang.constant;

/**
 * 一些公共的视图标签
 */
public class ViewType {
	static final public int TYPE_DEFAULT = 0x01;
	static final public int TYPE_ALTERNATE = 0x02;
}
