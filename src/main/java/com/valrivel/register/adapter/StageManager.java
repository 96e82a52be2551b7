/*
 * Builds the school-picking pager, with one SchoolPickFragment per stage, titled with the stage
 * name and given that stage's list from a map this adapter owns. Because getItemPosition answers
 * POSITION_NONE, clearPages and setSchools make every page be rebuilt from the map. The chosen
 * school lives in SchoolAdapter.selected.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.ralnodor.hdketang.fragment.SchoolPickFragment;
import com.valrivel.register.entity.School;
import com.valrivel.register.entity.StuStage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择学校的分页：每个学段一页（SchoolPickFragment），页标题是学段名。
 * 各页共用一个选中学校（SchoolAdapter.selected），新建分页时清空。
 */
public class StageManager extends FragmentStatePagerAdapter {
	private final List<StuStage> stages;
	private final Map<StuStage, List<School>> schools = new HashMap<StuStage, List<School>>();

	public StageManager(Context context, List<StuStage> stages) {
		// The context must be a FragmentActivity; any other Context fails this cast.
		super(((FragmentActivity) context).getSupportFragmentManager());
		// A null stage list gives a pager with no pages.
		this.stages = stages != null ? stages : new ArrayList<StuStage>();
		SchoolAdapter.selected = null;
	}

	@Override
	public Fragment getItem(int position) {
		StuStage stage = stages.get(position);
		List<School> list = schools.get(stage);
		// A stage missing from the map still gets a page, with an empty list.
		return new SchoolPickFragment(stage, list != null ? list : new ArrayList<School>());
	}

	@Override
	public int getCount() {
		return stages.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return stages.get(position).getName();
	}

	/**
	 * Pages are always rebuilt on notifyDataSetChanged, so new school lists reach them.
	 */
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}

	/**
	 * 清掉各页的学校，页面随之重建为空表。
	 */
	public void clearPages() {
		schools.clear();
		notifyDataSetChanged();
	}

	/**
	 * 各学段的学校表；页面随之重建。
	 */
	public void setSchools(Map<StuStage, List<School>> schoolsByStage) {
		schools.clear();
		if (schoolsByStage != null) {
			// putAll copies the mappings, so later changes to the caller's map do not reach the
			// pages, though the lists themselves are shared.
			schools.putAll(schoolsByStage);
		}
		notifyDataSetChanged();
	}

	/**
	 * 任一学段页面上选中的学校；还没有选时为 null。
	 */
	public School getSelectedSchool() {
		return SchoolAdapter.selected;
	}
}
