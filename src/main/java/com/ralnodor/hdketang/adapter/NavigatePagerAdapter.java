/*
 * Feeds first-run guide pages to a ViewPager, one SplashFragment per page id, with the setting
 * flag and user type passed to every page. Page ids are copied into the adapter's own list.
 * Because getItemPosition always returns POSITION_NONE, the pager discards and recreates every
 * page on notifyDataSetChanged, so a new id list takes full effect.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ralnodor.hdketang.fragment.SplashFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次使用引导页：每个页号一页 SplashFragment（图片随页号与用户身份变化，最后一页进入应用）。
 */
public class NavigatePagerAdapter extends FragmentStatePagerAdapter {

	private final boolean isSetting;
	private final String userType;
	private final List<Integer> pageIds = new ArrayList<Integer>();

	public NavigatePagerAdapter(Context context, boolean isSetting, String userType) {
		// The context must be a FragmentActivity; any other context fails this cast.
		super(((FragmentActivity) context).getSupportFragmentManager());
		this.isSetting = isSetting;
		this.userType = userType;
	}

	/** 设置要显示的页号 */
	public void setPageIds(List<Integer> ids) {
		// The ids are copied, not kept by reference. Passing null leaves no pages, the same as
		// reset.
		pageIds.clear();
		if (ids != null) {
			pageIds.addAll(ids);
		}
		notifyDataSetChanged();
	}

	/** 清空全部页 */
	public void reset() {
		pageIds.clear();
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return SplashFragment.newInstance(pageIds.get(position), isSetting, userType);
	}

	@Override
	public int getCount() {
		return pageIds.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Marks every existing fragment as gone, forcing all pages to be rebuilt after a data
		// change.
		return POSITION_NONE;
	}
}
