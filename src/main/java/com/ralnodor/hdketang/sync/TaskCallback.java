/*
 * Declares the four callbacks of a sync step: load may throw VolleyError or JSONException, the
 * other three throw no checked exception.
 */
package com.ralnodor.hdketang.sync;

import com.android.volley.VolleyError;

import org.json.JSONException;

/**
 * 同步任务的步骤：load 从服务器取数据，save 存入本地，完成后 onFinish，出错时 onCancel
 */
public interface TaskCallback {

    boolean load() throws VolleyError, JSONException;

    boolean save();

    void onFinish();

    void onCancel();
}
