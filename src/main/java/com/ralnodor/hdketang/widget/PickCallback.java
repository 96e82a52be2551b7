package com.ralnodor.hdketang.widget;

/**
 * 选取图片（拍照或相册）的结果回调。
 */
public abstract class PickCallback {

	/** 选到了图片，path 为本地文件路径 */
	public abstract void onPicked(String path);

	/** 用户取消了选取 */
	public abstract void onCancel();
}
