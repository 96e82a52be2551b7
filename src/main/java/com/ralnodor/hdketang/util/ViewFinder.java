/*
 * Caches child views by id in a SparseArray stored as the parent's tag, so repeated lookups of one
 * id skip findViewById.
 */
package com.ralnodor.hdketang.util;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * 布局控件查找助手类
 * <p/>
 * 用途：用于缓存控件实例
 */
public class ViewFinder {

    /**
     * @param parentView 父视图
     * @param viewId     控件ID
     * @return T
     */
    public static <T extends View> T findCachedView(View parentView, int viewId)
    {
        // 首先尝试获取父控件的所有孩子控件实例集合
        SparseArray<View> cachedViewArray = (SparseArray<View>) parentView.getTag();
        // The tag belongs to this cache: a tag of any other type set elsewhere fails the cast
        // above.
        if (cachedViewArray == null)
        {
            // 数组为空（尚未缓存控件实例），新建一个数组（直接保存到父控件）
            cachedViewArray = new SparseArray<View>();
            parentView.setTag(cachedViewArray);
        }

        // 通过viewId尝试获取缓存的控件实例
        View targetView = cachedViewArray.get(viewId);

        // An id that findViewById cannot find stores null, so it is searched again on each call.
        if (targetView == null)
        {
            // 找不到此viewId的视图实例（尚未缓存控件实例）
            // 则获取视图实例，并且保存到数组中
            targetView = parentView.findViewById(viewId);

            // 缓存此视图实例
            cachedViewArray.put(viewId, targetView);
        }

        // The cast is unchecked: asking for a TextView at an id holding an ImageView throws
        // ClassCastException in the caller.
        return (T) targetView;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {

        return convertView;
    }
}
