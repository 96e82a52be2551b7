/*
 * Callbacks that FilePresenter makes on the main thread for the local file list. refresh has an
 * empty default, so implementations do not have to provide it.
 */
package com.ralnodor.hdketang.mvp.folder.local;

import com.android.volley.VolleyError;

/**
 * 本地授课文件列表
 */
public interface FileView {

    void showLoading();

    void hideLoading();

    /** 列表已更新（载入或删除之后） */
    void onLoaded(boolean succeed);

    void onError(VolleyError error);

    /** 只需重绘列表 */
    default void refresh() {
    }
}
