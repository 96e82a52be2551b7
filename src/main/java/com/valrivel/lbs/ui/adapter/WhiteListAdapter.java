/*
 * Binds WhiteList entries into RowViews two-line rows, the number as title and its 1-based slot
 * label as detail.
 */
package com.valrivel.lbs.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.lbs.datafactory.table.WhiteList;

import java.util.ArrayList;
import java.util.List;

/**
 * 白名单号码列表：第 n 行显示 "号码n" 与号码本身。
 */
public class WhiteListAdapter extends BaseListAdapter<WhiteList> {

    public WhiteListAdapter(Context context) {
        super(context, new ArrayList<WhiteList>());
    }

    /**
     * 换成新的号码表；null 视为空表。调用方随后通知刷新。
     */
    public void setData(List<WhiteList> data) {
        // Keeps the caller's list rather than a copy, and getData returns that same list, so
        // changes made through either are shared.
        this.list = data != null ? data : new ArrayList<WhiteList>();
    }

    public List<WhiteList> getData() {
        return list;
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        RowViews.TwoLine row = convertView == null
                ? RowViews.twoLine(mContext) : (RowViews.TwoLine) convertView.getTag();
        WhiteList item = getItem(position);
        row.title.setText(item.getNumber() == null ? "" : item.getNumber());
        // Position 0 shows "号码1", position 2 shows "号码3".
        row.detail.setText("号码" + (position + 1));
        return row.root;
    }
}
