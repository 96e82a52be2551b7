/*
 * Base for expandable adapters whose groups can never be collapsed. The constructor swallows group
 * clicks on the wrapper's inner list, and each notifyDataSetChanged calls expandAll, so newly
 * added groups open as well. Subclasses supply the groups and children.
 */
package com.ralnodor.hdketang.widget.comment;

import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * 主题 + 评论列表（分组为主题，子项为评论）的适配器基类。
 * <p>
 * 评论总是展开显示：每次数据变化后把所有分组展开，并吞掉分组点击，使分组不能被收起。
 */
public abstract class CommentBaseAdapter extends BaseExpandableListAdapter {

	protected final CommentExpandableListView listView;

	public CommentBaseAdapter(CommentExpandableListView listView) {
		this.listView = listView;
		if (listView != null) {
			listView.getRefreshableView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Returning true marks the click as handled, so the list does not toggle the
					// group itself.
					return true;
				}
			});
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Runs after super so that getGroupCount already reflects the new data.
		expandAll();
	}

	/** 展开全部分组 */
	public void expandAll() {
		if (listView == null) {
			return;
		}
		ExpandableListView expandable = listView.getRefreshableView();
		// 适配器尚未设置到列表上时无需展开
		if (expandable.getExpandableListAdapter() == null) {
			return;
		}
		for (int i = 0; i < getGroupCount(); i++) {
			expandable.expandGroup(i);
		}
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and change when items move, hence hasStableIds returns false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
