/*
 * Inner grouped list that works out the bottom position of a reply target and hands empty-view
 * handling to its pull-to-refresh owner. The last four methods are aliases of the two offset
 * methods.
 */
package com.ralnodor.hdketang.widget.comment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * {@link CommentExpandableListView} 内部的分组列表。
 * <p>
 * 弹出评论输入框时界面需要知道被回复的那一行在列表中的底部位置，以便键盘弹出后把它滚动到输入框上方：
 * 回复评论时为评论行的底部；回复主题时为主题行底部再加上该主题全部评论行的高度（评论显示在主题下方）。
 */
public class CommentListView extends ExpandableListView implements EmptyViewMethodAccessor {

	/**
	 * Set only by CommentExpandableListView.createRefreshableView; stays null when the list is
	 * built on its own.
	 */
	private PullToRefreshAdapterViewBase<?> owner;

	public CommentListView(Context context) {
		super(context);
	}

	public CommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setOwner(PullToRefreshAdapterViewBase<?> owner) {
		this.owner = owner;
	}

	@Override
	public void setEmptyView(View emptyView) {
		if (owner != null) {
			owner.setEmptyView(emptyView);
		} else {
			super.setEmptyView(emptyView);
		}
	}

	@Override
	public void setEmptyViewInternal(View emptyView) {
		// Calls super directly rather than the override above, so no call loops back to the owner.
		super.setEmptyView(emptyView);
	}

	/** 评论行（itemView）的底部位置 */
	public int getChildScrollOffset(View itemView, int groupPosition, int childPosition) {
		// In this list's coordinates when itemView is one of its rows.
		return itemView.getBottom();
	}

	/** 主题行（itemView）的底部位置加上该主题所有评论行的高度 */
	public int getGroupScrollOffset(View itemView, int groupPosition) {
		int bottom = itemView.getBottom();
		ExpandableListAdapter adapter = getExpandableListAdapter();
		// With no adapter or an out-of-range group, only the row's own bottom is given.
		if (adapter == null || groupPosition < 0 || groupPosition >= adapter.getGroupCount()) {
			return bottom;
		}
		int count = adapter.getChildrenCount(groupPosition);
		// Rows are measured at most the list's width so that wrapped text gets the same height as
		// the real rows. Before layout the width is 0, and the rows are then measured at natural
		// width instead.
		int width = getWidth() > 0
				? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < count; i++) {
			// Fresh child views are built only to be measured, with the last one flagged as such.
			// For example, a group row ending at 300 with comments 80 and 120 tall gives 500.
			View child = adapter.getChildView(groupPosition, i, i == count - 1, null, this);
			child.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			bottom += child.getMeasuredHeight();
		}
		return bottom;
	}

	public int getScrollOffset(View itemView, int groupPosition, int childPosition) {
		return getChildScrollOffset(itemView, groupPosition, childPosition);
	}

	public int getScrollOffset(View itemView, int groupPosition) {
		return getGroupScrollOffset(itemView, groupPosition);
	}

	public int getCommentOffset(View itemView, int groupPosition, int childPosition) {
		return getChildScrollOffset(itemView, groupPosition, childPosition);
	}

	public int getThemeOffset(View itemView, int groupPosition) {
		return getGroupScrollOffset(itemView, groupPosition);
	}
}
