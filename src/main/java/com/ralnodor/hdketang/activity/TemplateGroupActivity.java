/*
 * Lets the user pick a message template and returns its text to the caller. onCreate builds an
 * ExpandableListView whose adapter reads the shared groups list, then starts LoadTemplatesTask.
 * The task's background step runs loadGroups, which reads groups from TemplateDao, puts each
 * root's child groups after it, and fetches from ThemeApi, then stores, the contents of any group
 * that has none locally. onPostExecute replaces groups on the UI thread and switches the header
 * between its loading, empty and hidden states. A child click hands the chosen text to
 * returnTemplate.
 */
package com.ralnodor.hdketang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.database.TemplateDao;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.entity.TemplateGroup;
import com.ralnodor.hdketang.homework.ThemeApi;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息模板：按模板分组列出模板内容，点一条内容以 RESULT_OK 返回，结果中 "template_content" 为该内容。
 * 分组来自本地模板库（含子分组）；分组没有本地内容时从服务器按分组 id 取并存到本地。
 */
public class TemplateGroupActivity extends BaseActivity {

	/**
	 * Read by the adapter and changed only in onPostExecute, on the UI thread. Every group kept
	 * here has a non-null, non-empty content_list, which getChildrenCount and getChild rely on.
	 */
	private final List<TemplateGroup> groups = new ArrayList<TemplateGroup>();
	private TemplateListAdapter adapter;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("选择模板");
		ExpandableListView listView = new ExpandableListView(this);
		adapter = new TemplateListAdapter();
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				TemplateContent content = adapter.getChild(groupPosition, childPosition);
				// The content's text is what the caller receives. Returning true consumes the
				// click.
				returnTemplate(content.content);
				return true;
			}
		});
		// A non-selectable header row that shows the loading text, then either the empty message
		// or nothing.
		emptyView = new TextView(this);
		emptyView.setText("加载中...");
		emptyView.setPadding(32, 32, 32, 32);
		listView.addHeaderView(emptyView, null, false);
		setContentView(listView);
		// Loading runs off the UI thread because loadGroups may make network requests.
		new LoadTemplatesTask().execute();
	}

	void returnTemplate(String content) {
		Intent data = new Intent();
		data.putExtra("template_content", content);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * 本地的模板分组，子分组排在父分组之后；只保留有内容的分组。
	 */
	List<TemplateGroup> loadGroups() {
		TemplateDao dao = new TemplateDao(this);
		// Only a null result is handled here. An empty list flows on and ends as an empty result.
		List<TemplateGroup> roots = dao.queryGroupsWithContent();
		List<TemplateGroup> result = new ArrayList<TemplateGroup>();
		if (roots == null) {
			return result;
		}
		// Example: roots A (with children A1 and A2) and B give the order A, A1, A2, B.
		List<TemplateGroup> all = new ArrayList<TemplateGroup>();
		for (TemplateGroup root : roots) {
			all.add(root);
			if (root.child_group != null) {
				all.addAll(root.child_group);
			}
		}
		for (TemplateGroup group : all) {
			if (group.content_list == null || group.content_list.isEmpty()) {
				// Fetched contents are stored on the group object itself, so the adapter can show
				// them without another query. A failed fetch gives null.
				group.content_list = fetchContents(dao, group.id);
			}
			// Groups that are still empty after the fetch are dropped. This keeps the adapter's
			// invariant that every listed group has children.
			if (group.content_list != null && !group.content_list.isEmpty()) {
				result.add(group);
			}
		}
		return result;
	}

	private List<TemplateContent> fetchContents(TemplateDao dao, String groupId) {
		try {
			// Runs synchronously on the caller's thread, which is the task's background thread.
			List<TemplateContent> contents = ThemeApi.getTemplateContents(StringUtil.parseInt(groupId));
			// Local rows for the group are replaced only when the server returned something, so an
			// empty or failed response keeps whatever was already stored.
			if (contents != null && !contents.isEmpty()) {
				// Deleting before saving keeps contents from being stored twice for the same
				// group.
				dao.deleteContentsByType(groupId);
				dao.saveContents(contents);
			}
			return contents;
		} catch (VolleyError e) {
			e.printStackTrace();
			return null;
		}
	}

	private class LoadTemplatesTask extends FixedAsyncTask<Void, Void, List<TemplateGroup>> {
		@Override
		protected List<TemplateGroup> doInBackground(Void... params) {
			// Any exception while loading becomes an empty list, so onPostExecute shows the empty
			// message.
			try {
				return loadGroups();
			} catch (Exception e) {
				e.printStackTrace();
				return new ArrayList<TemplateGroup>();
			}
		}

		@Override
		protected void onPostExecute(List<TemplateGroup> result) {
			groups.clear();
			groups.addAll(result);
			adapter.notifyDataSetChanged();
			if (groups.isEmpty()) {
				emptyView.setText("暂无模板");
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	private class TemplateListAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).content_list.size();
		}

		@Override
		public TemplateGroup getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public TemplateContent getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).content_list.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are just positions and change when groups is replaced, which is why hasStableIds
			// returns false.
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
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, parent,
						false);
			}
			((TextView) convertView.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).type_name);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// Rows are numbered from 1 within each group: the third content "Hello" shows as
			// "3.Hello".
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			((TextView) convertView.findViewById(android.R.id.text1)).setText(
					(childPosition + 1) + "." + getChild(groupPosition, childPosition).content);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
