/*
 * Binds CircleAreaTable fences into the shared two-line rows from RowViews, the name on top and
 * the radius plus optional description below.
 */
package com.valrivel.lbs.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.lbs.datafactory.table.CircleAreaTable;

import java.util.LinkedList;

/**
 * 智能围栏列表：每行是围栏名称，以及半径和描述。
 */
public class CircleAreaAdapter extends BaseListAdapter<CircleAreaTable> {

    public CircleAreaAdapter(Context context, LinkedList<CircleAreaTable> areas) {
        super(context, areas);
    }

    /**
     * 换成新的围栏表；null 视为空表。调用方随后通知刷新。
     */
    public void setAreas(LinkedList<CircleAreaTable> areas) {
        // Assigns the base class's list field directly, so the adapter then reads the caller's
        // list itself.
        this.list = areas != null ? areas : new LinkedList<CircleAreaTable>();
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        RowViews.TwoLine row = convertView == null
                ? RowViews.twoLine(mContext) : (RowViews.TwoLine) convertView.getTag();
        CircleAreaTable area = getItem(position);
        row.title.setText(area.getArea_name() == null ? "" : area.getArea_name());
        // E.g. radius 200 with description "Home" gives "半径200米  Home"; an empty or null
        // description leaves only the radius part.
        String detail = "半径" + area.getRadius() + "米";
        if (area.getArea_desc() != null && area.getArea_desc().length() > 0) {
            detail += "  " + area.getArea_desc();
        }
        row.detail.setText(detail);
        return row.root;
    }
}
