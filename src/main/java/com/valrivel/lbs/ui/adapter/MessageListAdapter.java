/*
 * Binds SettingResultTable items into RowViews two-line rows, showing the message text above its
 * time, with null fields shown as empty text.
 */
package com.valrivel.lbs.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.lbs.datafactory.table.SettingResultTable;

import java.util.List;

/**
 * 消息提醒列表：每行是一条设置结果/提醒的文字与时间。列表由页面持有并追加，页面随后通知刷新。
 */
public class MessageListAdapter extends BaseListAdapter<SettingResultTable> {

    public MessageListAdapter(Context context, List<SettingResultTable> results) {
        super(context, results);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        RowViews.TwoLine row = convertView == null
                ? RowViews.twoLine(mContext) : (RowViews.TwoLine) convertView.getTag();
        SettingResultTable item = getItem(position);
        // Both lines are overwritten on every bind, so no text from a previously shown item
        // survives in a recycled row.
        row.title.setText(item.getMsg() == null ? "" : item.getMsg());
        row.detail.setText(item.getTime() == null ? "" : item.getTime());
        return row.root;
    }
}
