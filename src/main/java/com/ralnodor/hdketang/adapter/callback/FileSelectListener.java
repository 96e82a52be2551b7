package com.ralnodor.hdketang.adapter.callback;

/**
 * 缓存文件列表的选择回调。
 */
public interface FileSelectListener {

	/** 选中文件的总大小（字节）变化 */
	void onSelectedSizeChanged(long filesSize);

	/** 打开某个文件 */
	void onOpenFile(String path);
}
