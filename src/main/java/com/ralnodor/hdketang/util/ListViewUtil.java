/*
 * Sets a ListView's layout height to the summed measured heights of all its rows plus the dividers
 * between them, so every row fits without the list scrolling.
 */
package com.ralnodor.hdketang.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 动态调整ListView高度
 */
public class ListViewUtil {
    /**
     * 根据所有子项的高度设置ListView的高度
     *
     * @param listView 需要调整高度的ListView
     */
    public static void setListViewHeight(ListView listView) {
        //获取listview的adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        int totalHeight = 0;
        View listItem = null;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            //listAdapter.getCount()返回数据项的数目
            listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height; a
            // null convertView makes the adapter build a fresh view per row.
            listItem.measure(0, 0);
            //统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        //listView.getDividerHeight()获取子项间分隔符占用的高度
        //params.height最后得到整个ListView完整显示需要的高度
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}
