/*
 * Pull-to-refresh wrapper whose inner list is a CommentListView linked back to it, so empty-view
 * calls made on the inner list reach this wrapper. setAdapter takes an expandable adapter and, for
 * a CommentBaseAdapter, opens every group.
 */
package com.ralnodor.hdketang.widget.comment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

/**
 * 可下拉刷新/上拉加载的主题评论列表，内部列表为 {@link CommentListView}。
 */
public class CommentExpandableListView extends PullToRefreshExpandableListView {

	public CommentExpandableListView(Context context) {
		super(context);
	}

	public CommentExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommentExpandableListView(Context context, Mode mode) {
		super(context, mode);
	}

	@Override
	protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
		CommentListView listView = new CommentListView(context, attrs);
		// Without this link CommentListView.setEmptyView would bypass the wrapper.
		listView.setOwner(this);
		// 与库中的实现一致，便于在 ListActivity/ListFragment 中使用
		listView.setId(android.R.id.list);
		return listView;
	}

	/**
	 * 设置主题/评论适配器（内部为 ExpandableListView，不能用 ListAdapter），并展开全部分组。
	 */
	public void setAdapter(ExpandableListAdapter adapter) {
		// The adapter is set first because expandAll does nothing while the list has no adapter.
		getRefreshableView().setAdapter(adapter);
		if (adapter instanceof CommentBaseAdapter) {
			((CommentBaseAdapter) adapter).expandAll();
		}
	}
}
