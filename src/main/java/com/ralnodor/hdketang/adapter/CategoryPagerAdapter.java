/*
 * Turns a map from categories to messages into ViewPager pages, one fragment per entry: the newest
 * category gets NewestFragment and every other one gets TypeFragment. Two lists run in parallel,
 * so position i holds both the fragment for page i and the category whose name is its title; they
 * must always be changed together. The message type is read once from the launching intent and
 * passed to every fragment.
 */
package com.ralnodor.hdketang.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ralnodor.hdketang.activity.messages.ExpertRecommend;
import com.ralnodor.hdketang.entity.Categorys;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.fragment.NewestFragment;
import com.ralnodor.hdketang.fragment.TypeFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 专家推荐的分类分页：每个分类一页，“最新”一页为 NewestFragment，其它分类为 TypeFragment。
 * 页标题为分类名称（供 PagerSlidingTabStrip 显示）。
 */
public class CategoryPagerAdapter extends FragmentStatePagerAdapter {

	private final List<Categorys> categories = new ArrayList<Categorys>();
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	private final int messageType;

	public CategoryPagerAdapter(ExpertRecommend activity) {
		super(activity.getSupportFragmentManager());
		int type = 0;
		if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
			// Bundle.getInt returns 0 when the key is missing, which matches the default used when
			// there are no extras.
			type = activity.getIntent().getExtras().getInt("message_type");
		}
		this.messageType = type;
	}

	/**
	 * 按 map 的顺序为每个分类添加一页。
	 */
	public void addCategoryPages(Map<Categorys, List<Message>> categoryMessages) {
		// Page order follows the map's iteration order, which is only predictable for an ordered
		// map such as LinkedHashMap.
		for (Map.Entry<Categorys, List<Message>> entry : categoryMessages.entrySet()) {
			Categorys category = entry.getKey();
			// A null message list becomes an empty one, so no fragment receives null.
			List<Message> messages = entry.getValue() != null ? entry.getValue() : new ArrayList<Message>();
			Fragment fragment;
			if (Categorys.NEWEST.equals(category)) {
				fragment = new NewestFragment(category, messages, messageType);
			} else {
				fragment = new TypeFragment(category, messages, messageType);
			}
			categories.add(category);
			fragments.add(fragment);
		}
		notifyDataSetChanged();
	}

	/** 移除全部页 */
	public void clearFragments() {
		categories.clear();
		fragments.clear();
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// 页被替换后让 ViewPager 重新创建
		int index = fragments.indexOf(object);
		// After clearFragments and a new addCategoryPages, the old fragments are no longer in the
		// list, so POSITION_NONE makes the pager drop and recreate them instead of keeping stale
		// pages.
		return index >= 0 ? index : POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return categories.get(position).getItem_name();
	}
}
