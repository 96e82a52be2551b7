package com.ralnodor.hdketang.constant;

/**
 * ListView显示模式标签
 */
public class ListViewMode {
	/** 以列表模式显示 */
	static final public int VIEW_LIST = 0x01;// 列表
	/** 以网格模式显示 */
	static final public int VIEW_GRID = 0x02;// 网格
}
