/*
 * Callbacks for the three rows of ShareDialog; each is called after the dialog has been dismissed.
 */
package com.ralnodor.hdketang.widget;

/**
 * {@link ShareDialog} 菜单项的回调。
 */
public interface ShareMenuListener {

	void onTakePhoto();

	void onPickPhoto();

	void onCancel();
}
