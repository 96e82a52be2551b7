/*
 * Shows a list of SSOClassInfo objects as rows, each displaying only the class's className in an
 * inflated item_textview layout. Recycled rows are reused through a holder kept in the view's tag.
 * setClassList swaps the list and redraws every row, and a null list yields no rows.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.SSOClassInfo;

import java.util.List;

/** 班级列表的适配器
 */
public class ClassInfoAdapter extends BaseAdapter {
    private Context context;
    private List<SSOClassInfo> classList;

    public ClassInfoAdapter(Context context, List<SSOClassInfo> classList) {
        this.context = context;
        this.classList = classList;
    }

    /**
     * Replaces the list reference rather than copying it, then asks the attached list view to
     * rebind its visible rows.
     */
    public void setClassList(List<SSOClassInfo> classList) {
        this.classList = classList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (classList != null) ? classList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // There is no null check here because getCount reports zero for a null list, so the list
        // view asks for no items.
        return classList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_textview, null);
            // 构造时会把自身设为 convertView 的 tag
            new ClassInfoViewHolder(convertView);
        }
        // The holder's constructor stored itself as the tag, so both fresh and recycled rows yield
        // a holder here.
        ClassInfoViewHolder holder = (ClassInfoViewHolder) convertView.getTag();
        SSOClassInfo classInfo = (SSOClassInfo) getItem(position);
        holder.nameView.setText(classInfo.className);
        return convertView;
    }

    class ClassInfoViewHolder {
        TextView nameView;

        public ClassInfoViewHolder(View convertView) {
            nameView = (TextView)  convertView.findViewById(R.id.tv_name);
            // Without this tag, getView would read a null holder for every row.
            convertView.setTag(this);
        }
    }
}
