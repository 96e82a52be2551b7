/*
 * Reuses SchoolAdapter and shows the "followed" label only when isAttention equals 1; null or any
 * other value leaves the slot empty.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;

import com.ralnodor.hdketang.entity.SnSchool;

/**
 * 搜索/推荐的校园号列表：与 {@link SchoolAdapter} 相同，另在右上角显示是否已关注。
 */
public class SchoolListAdapter extends SchoolAdapter {

	public SchoolListAdapter(Context context) {
		super(context);
	}

	@Override
	protected String extraText(SnSchool school) {
		Integer attention = school.getIsAttention();
		return attention != null && attention == 1 ? "已关注" : "";
	}
}
