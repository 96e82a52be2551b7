/*
 * Declares the single callback that ad slots call with the clicked view.
 */
package com.ralnodor.hdketang.adapter.listener;

import android.view.View;

/**
 * 广告位点击回调。被点击的视图的 tag 中保存着对应的广告条目。
 */
public interface AdClickListener {

	void onAdClick(View targetView);
}
