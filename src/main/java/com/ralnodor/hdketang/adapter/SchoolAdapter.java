/*
 * Binds followed school accounts into the shared row: logo, name and description, with the time
 * slot filled by the extraText hook. The base hook returns an empty string, and subclasses
 * override it. setSchools swaps the list reference without notifying, so the caller must call
 * notifyDataSetChanged.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.SnSchool;
import com.ralnodor.hdketang.util.DisplayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 已关注的校园号列表（R.layout.item_chatlist）：校徽、名称和简介。
 */
public class SchoolAdapter extends BaseAdapter {

	protected final LayoutInflater inflater;
	/**
	 * Never null: setSchools substitutes an empty list for null.
	 */
	protected List<SnSchool> schools = new ArrayList<SnSchool>();

	public SchoolAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public void setSchools(List<SnSchool> list) {
		// Stores the list without notifying the view.
		this.schools = list != null ? list : new ArrayList<SnSchool>();
	}

	@Override
	public int getCount() {
		return schools.size();
	}

	@Override
	public Object getItem(int position) {
		return schools.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** 右上角的文字（简介行之外的附加信息），默认为空 */
	protected String extraText(SnSchool school) {
		return "";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_chatlist, parent, false);
		}
		SnSchool school = schools.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(school.getSchoolName());
		((TextView) convertView.findViewById(R.id.chat)).setText(school.getSchoolDes());
		((TextView) convertView.findViewById(R.id.time)).setText(extraText(school));
		// Schools carry no unread state, so the badge is hidden on every bind.
		View badge = convertView.findViewById(R.id.notice_pop);
		if (badge != null) {
			badge.setVisibility(View.GONE);
		}
		ImageView logo = (ImageView) convertView.findViewById(R.id.header);
		String logoUrl = school.getSchoolLogo();
		// With no logo, any pending load on the recycled view is cancelled, so an earlier school's
		// logo cannot replace the default badge.
		if (TextUtils.isEmpty(logoUrl)) {
			ImageLoader.getInstance().cancelDisplayTask(logo);
			logo.setImageResource(R.drawable.xuexiaohao);
		} else {
			ImageLoader.getInstance().displayImage(logoUrl, logo,
					DisplayOptions.optionsForPlaceholder(R.drawable.xuexiaohao));
		}
		return convertView;
	}
}
