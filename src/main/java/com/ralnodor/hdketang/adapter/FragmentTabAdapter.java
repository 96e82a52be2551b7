/*
 * Pager adapter backed by a public fragment list that callers fill through addFragment or
 * addResources; addResources wraps each resource in a MediaFragment and notifies the pager. Since
 * getItemPosition returns POSITION_NONE, each notify recreates every page from the current list.
 */
package com.ralnodor.hdketang.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.ralnodor.hdketang.entity.VcomResourse;
import com.ralnodor.hdketang.fragment.MediaFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends FragmentStatePagerAdapter {

	public ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	public FragmentTabAdapter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());
	}

	/**
	 * Does not notify the pager; the change appears only after a later notifyDataSetChanged, such
	 * as the one addResources makes.
	 */
	public void clearFragments() {
		fragments.clear();
	}
	
	public void addFragment(Fragment fragment) {
		fragments.add(fragment);
	}
	
	public void addResources(List<VcomResourse> resources) {
		for (VcomResourse r : resources) {
			addFragment(new MediaFragment(r));
		}
		notifyDataSetChanged();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
