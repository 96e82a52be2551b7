/*
 * Lists course directory entries, one item_title row per entry, showing the entry's name in
 * tv_filename. Rows are recycled through a holder stored as the view's tag. setEntities swaps the
 * data and refreshes the list, and a null list shows no rows.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.CourseDirectoryEntity;

import java.util.List;

/**
 * 课程目录的适配器
 */
public class CourseDirectoryAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;//布局装载器对象
    private List<CourseDirectoryEntity> entities;
    private Context context;

    public CourseDirectoryAdapter(Context context) {
        this.context = context;
        // The inflater is fetched once here and reused for every row that getView inflates.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//动态加载器
    }

    public void setEntities(List<CourseDirectoryEntity> entities) {
        this.entities = entities;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ((entities != null) ? entities.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        // Returns null when no list is set, which matches the zero count that getCount reports in
        // that case.
        return (entities != null) ? entities.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CourseDirectoryViewHolder holder;
        // A recycled view that has no holder tag is treated like a missing view and replaced by a
        // fresh inflation.
        if ((convertView == null) || (convertView.getTag() == null)) {
            convertView = inflater.inflate(R.layout.item_title, null);
            holder = new CourseDirectoryViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CourseDirectoryViewHolder) convertView.getTag();
        }

        final CourseDirectoryEntity entity = (CourseDirectoryEntity) getItem(position);
        holder.nameView.setText(entity.name);
        return convertView;
    }

    static class CourseDirectoryViewHolder {
        TextView nameView;
        public CourseDirectoryViewHolder(View itemView) {
            // The id looked up is tv_filename inside item_title, so the layout and this lookup
            // must stay in step.
            nameView = (TextView) itemView.findViewById(R.id.tv_filename);
        }
    }

}
