package com.ralnodor.hdketang.widget;

/**
 * {@link StateSelectDialog} 的选择回调。
 */
public interface StateSelectListener {

	/** 选中了第 position 项，item 为该项数据 */
	void onItemSelected(int position, Object item);

	void onCancel();
}
