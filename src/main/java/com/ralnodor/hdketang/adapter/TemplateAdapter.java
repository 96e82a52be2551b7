/*
 * List adapter that shows each template content as a numbered line in one text view. For example,
 * position 0 with content Hello reads 1.Hello.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

/**
 * 模板内容列表适配器
 */
public class TemplateAdapter extends BaseListAdapter<TemplateContent> {
	
	/**
	 * 
	 * @param context
	 * @param list 模板内容列表
	 */
	public TemplateAdapter(Context context, List<TemplateContent> list) {
		super(context, list);
	}


	/**
	 * Numbering is position plus one, so it follows the order of the list given to the
	 * constructor. The layout is inflated only when no recycled view is passed in.
	 */
	@Override protected View bindView(int position, View convertView, ViewGroup parent) {
		// 获取组件
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.popup_listview_item, null);
		}

		TextView templateTV = ViewHolder.get(convertView, android.R.id.text1);
		templateTV.setText((position + 1) + "." + getItem(position).content);
		return convertView;
	}
}
