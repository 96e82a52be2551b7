/*
 * List adapter that flattens a contact tree of groups, friends and letter-section string nodes
 * into rows, with tri-state checkboxes, per-group expansion and name search. The constructor walks
 * the tree depth-first into allNodes. visibleNodes holds the rows the list shows and is rebuilt by
 * toggleExpand, expandToLevel and the search filter, while unfilteredNodes keeps the list to
 * restore when a search is cleared. Checkbox clicks flip a node's state, cascading to its
 * descendants and its parent when cascadeCheck is on. buildSelectInfo later reads the check states
 * in allNodes to gather the chosen groups, classes and users.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Node;
import com.ralnodor.hdketang.entity.Node.CheckState;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.pojo.ClassInfo;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.widget.SideBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 联系人树形列表适配器，支持勾选、展开和搜索
 */
public class FriendTreeAdapter extends BaseAdapter {
	/**
	 * 根节点下的所有节点，包括子节点的子节点
	 */
	private List<Node> allNodes = new ArrayList<Node>();

	/**
	 * 关键字搜索时的“未过滤列表”
	 */
	private List<Node> unfilteredNodes;

	/**
	 * 所有"可见"节点
	 */
	private List<Node> visibleNodes = new ArrayList<Node>();
	private LayoutInflater inflater;
	private Context context;
	private FriendTreeAdapter self = this;

	/**
	 * 扩展后的图标ID
	 */
	private int expandedIconRes = -1;
	/**
	 * 收起时的图标ID
	 */
	private int collapsedIconRes = -1;

	/**
	 * 是否级联效果
	 */
	public boolean cascadeCheck = true;

	/**
	 * First letters of visible friends' sort keys, with one entry added each time the letter
	 * changes from the previous friend's. rebuildVisibleList hands it to the side index bar.
	 */
	private LinkedList<String> sortLetters;

	/**
	 * 复选按钮点击事件
	 */
	private View.OnClickListener checkClickListener = new View.OnClickListener() {
		// Example: a group in OFF becomes ON and, with cascade on, so does every descendant. A
		// group in MIDDLE goes to OFF, because nextCheckState maps every state other than OFF to
		// OFF.
		@Override
		public void onClick(View v) {
			// 接收点击事件时处理checkbox事件
			Node n = (Node) v.getTag();
			// 按级联的思路
			if (cascadeCheck) {
				setCheckStateRecursive(n, nextCheckState(n));
			} else {
				n.setCheck_state(nextCheckState(n));
			}
			self.notifyDataSetChanged();
		}
	};
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * 根据传进来的 node集合，建Tree_ListView
	 *
	 * @param root      根节点
	 */
	public FriendTreeAdapter(Context context, Node root) {
		this.context = context;
		sortLetters = new LinkedList<String>();
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The root is marked expanded but never added to any list. collectNodes adds every other
		// node as visible and unchecked.
		root.setExpanded(true);
		collectNodes(root);

		imageLoader = ImageLoader.getInstance();

		options = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.lxr_head);
	}

	/**
	 * Returns the letter that the next friend is compared against. Non-friend nodes and friends
	 * with an empty sort key leave lastLetter unchanged. Example: sort keys Anna, Amy and Ben add
	 * A, then B.
	 */
	private char collectSortLetter(char lastLetter, Node node) {
		Object object = node.getData();
		char firstLetter = lastLetter;
		if (object instanceof Friend) {
			String sort = ((Friend) object).getSort();
			if (!TextUtils.isEmpty(sort)) {
				firstLetter = sort.charAt(0);
				if (firstLetter != lastLetter) {
					sortLetters.add(firstLetter + "");
				}
			}
		}

		return firstLetter;
	}

	/**
	 * Shows every group, collapsing all but parent, plus the friend and section rows whose parent
	 * is parent, and only if parent is expanded. Rows from other groups are skipped. Returns
	 * parent's row index so the list can scroll to it.
	 */
	private int rebuildVisibleList(SideBar indexBar, Node parent) {
		visibleNodes.clear();

		sortLetters.clear();

		int firstVisbilePosition = 0;
		char lastLetter = '\0';
		boolean expand = parent.isExpanded();
		for (int i = 0; i < allNodes.size(); i++) {
			Node node = allNodes.get(i);

			Object object = node.getData();

			if (node.isRoot()) {
				visibleNodes.add(node);
			} else if (object instanceof FriendGroup) {
				// 设置其他班级为合起状态
				if (!node.equals(parent)) {
					node.setExpanded(false);
				} else {
					// This is the index parent takes once it is appended on the next line.
					firstVisbilePosition = visibleNodes.size();
				}
				visibleNodes.add(node);
			} else if (object instanceof Friend || object instanceof String) {		//处理添加排序的分组选项（字母）
				if (!node.getParent().equals(parent)) {
					continue;
				}
				if (!expand) {
					continue;
				}

				visibleNodes.add(node);
				lastLetter = collectSortLetter(lastLetter, node);
			}
		}

		if (indexBar != null) {
			indexBar.setIndexLetters(sortLetters);
		}
		// unfilteredNodes now refers to the same list object as visibleNodes, so a cleared search
		// shows this list again.
		unfilteredNodes = visibleNodes;

		return firstVisbilePosition;
	}

	/**
	 * The text left showing is the count of checked friend children over the node's getRenShu
	 * value. For example, 3 checked children with getRenShu 40 shows 3/40.
	 */
	private void updateCountText(TextView countText, Node node) {
		List<Node> children = node.getChildren();
		int size = 0;
		int selected = 0;
		if (children != null && children.size() > 0) {
			for (Node child : children) {
				if (child.getData() instanceof Friend) {
					size += 1;
					if (CheckState.ON.equals(child.getCheck_state())) {
						selected += 1;
					}
				}
			}
			countText.setText(selected + "/" + size);
		}
		countText.setText(selected + "/" + node.getRenShu());
	}

	/**
	 * Pre-order walk: each group is appended before its children, so allNodes keeps every group
	 * directly ahead of its subtree, which gives the row order used by rebuildVisibleList. Every
	 * non-root node is reset to OFF.
	 */
	private void collectNodes(Node node) {
		if (!node.isRoot()) {
			node.setCheck_state(CheckState.OFF);
			visibleNodes.add(node);
			unfilteredNodes = visibleNodes;
			allNodes.add(node);
		}

		for (int i = 0; i < node.getChildren().size(); i++) {
			collectNodes(node.getChildren().get(i));
		}
	}

	/**
	 * 找到当前子节点设置父节点选择状态
	 *
	 * @param current 要找到他父节点设设置选择状态的子节点
	 */
	private void updateParentCheckState(Node current) {
		Node pnode = current.getParent();
		if (!(current.getData() instanceof Friend)) {
			return;
		}
		if (pnode == null || pnode.getChildren() == null || pnode.getChildren().size() <= 0) {
			return;
		}
		List<Node> sibling = pnode.getChildren();
		List<Node> selected = new ArrayList<Node>();
		List<Node> groups = new ArrayList<Node>();
		int size = 0;
		for (int i = 0; i < sibling.size(); i++) {
			if (sibling.get(i).getData() instanceof String) {
				groups.add(sibling.get(i));
			} else if (sibling.get(i).getCheck_state().equals(CheckState.ON)) {
				selected.add(sibling.get(i));
			}
		}
		size += sibling.size();
		if (selected.size() > 0 && (selected.size() + groups.size()) < size) {
			pnode.setCheck_state(CheckState.MIDDLE);
		} else if (selected.size() + groups.size() == size) {
			pnode.setCheck_state(CheckState.ON);
		} else {
			pnode.setCheck_state(CheckState.OFF);
		}
	}

	/**
	 * Reads the virtual-group flag of the parent's data, false when that data is not a
	 * FriendGroup. node must have a parent.
	 */
	private boolean isInVirtualGroup(Node node) {
		Object data = node.getParent().getData();
		boolean isVirtualGroup = false;
		if (data instanceof FriendGroup) {
			isVirtualGroup = ((FriendGroup) data).isVirtualGroup();
		}
		return isVirtualGroup;
	}

	// 下面的两个方法是给ListView隐含显示字母用的
	public int toggleExpand(SideBar indexBar, int position) {
		int firstVisbilePosition = 0;
		Node node = visibleNodes.get(position);

		if (node == null || node.isLeaf()) {
			return 0;
		}

		if (indexBar != null) {
			if (!node.isExpanded()) {
				indexBar.setVisibility(View.VISIBLE);
			} else {
				if (node.isExpanded()) {
					indexBar.setVisibility(View.GONE);
				}
			}
		}

		node.setExpanded(!node.isExpanded());
		firstVisbilePosition = rebuildVisibleList(indexBar, node);

		notifyDataSetChanged();

		return firstVisbilePosition;
	}

	/**
	 * Linear scan of the visible rows for the section-header string equal to section. Returns -1
	 * when that letter has no visible header, for example while its group is collapsed.
	 */
	public int indexOfSection(String section) {
		for (int i = 0; i < getCount(); i++) {
			Node node = visibleNodes.get(i);
			Object object = node.getData();
			if (object instanceof String && section.equals((String) object)) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * A non-virtual group with a class id that is ON or MIDDLE adds its class to class_set and
	 * class_info, but only ON groups add their group id to group_set. Checked friends other than
	 * the current user go into both user sets. A current user must be stored, since its id is read
	 * unconditionally.
	 */
	public SelectInfo buildSelectInfo() {
		Logger.logDebug("开始组织群组数据");
		SelectInfo si = new SelectInfo();
		Set<String> group_set = new HashSet<String>();
		Set<String> user_set = new HashSet<String>();
		Set<String> class_set = new HashSet<String>();
		Set<ClassInfo> class_info_set = new HashSet<ClassInfo>();
		Set<String> all_receiver_set = new HashSet<String>();

		int size = allNodes.size();
		String my_id = UserDbUtil.getCurrentUser(context).getUserId();
		for (int i = 0; i < size; ++i) {
			Node node = allNodes.get(i);
			Object data = node.getData();

			if (node.isRoot() || data instanceof String) {
				continue;
			}
			if (!CheckState.OFF.equals(node.getCheck_state())
					&& data instanceof FriendGroup) {
				FriendGroup g = (FriendGroup) data;
				if (!g.isVirtualGroup() && !TextUtils.isEmpty(g.yjt_group_id)) {
					class_set.add(g.yjt_group_id);
					ClassInfo ci = new ClassInfo();
					ci.setClassId(g.yjt_group_id);
					ci.setClassName(g.getGroupName());
					ci.setGradeCode(g.getGrade_id());
					class_info_set.add(ci);
				}
			}

			if (CheckState.OFF.equals(node.getCheck_state())
					|| CheckState.MIDDLE.equals(node.getCheck_state())) {
				continue;
			}

			if (data instanceof FriendGroup) {
				FriendGroup g = (FriendGroup) data;
				// 不是虚拟群组
				if (!g.isVirtualGroup()) {
					group_set.add(g.getGroupId());
				}
			} else if (data instanceof Friend) {
				String fid = ((Friend) data).getUserId();
				if (!my_id.equals(fid)) {
					user_set.add(fid);
					all_receiver_set.add(fid);
				}
			}
		}
		si.group_set = group_set;
		si.class_set = class_set;
		si.class_info = class_info_set;
		si.user_set = user_set;
		si.all_receiver_set = all_receiver_set;
		Logger.logDebug("组织群组数据完毕");
		return si;
	}

	/**
	 * 找到下一状态值 ON->OFF<br>
	 * OFF->ON
	 *
	 * @param node 作为基准的节点，找到下一状态的节点
	 * @return 下一状态
	 */
	public Enum nextCheckState(Node node) {
		return (node.getCheck_state().equals(CheckState.OFF)) ? CheckState.ON
				: CheckState.OFF;
	}

	/**
	 * 从根节点起，展开level层次节点，要求不能有循环节点
	 *
	 * @param level
	 */
	public void expandToLevel(int level) {
		visibleNodes.clear();
		for (int i = 0; i < allNodes.size(); i++) {
			Node node = allNodes.get(i);
			if (node.getLevel() <= level) {
				if (node.getLevel() < level) {
					node.setExpanded(true);
				} else {
					node.setExpanded(false);
				}
				visibleNodes.add(node);
			}
		}

		unfilteredNodes = visibleNodes;
		notifyDataSetChanged();
	}

	/**
	 * 设置展开/收缩图标
	 *
	 * @param expandedRes 展开图标ID
	 * @param collapsedRes 收缩图标ID
	 */
	public void setIconRes(int expandedRes, int collapsedRes) {
		expandedIconRes = expandedRes;
		collapsedIconRes = collapsedRes;
	}

	/**
	 * 设置全部选择状态
	 *
	 * @param onOrOff
	 */
	public void setAllCheckState(CheckState onOrOff) {
		for (Node n : allNodes) {
			n.setCheck_state(onOrOff);
		}
	}

	/**
	 * 绑定复选按钮的选中状态
	 *
	 * @param node   树上的一个节点
	 * @param chkbox 复选按钮
	 */
	protected void bindCheckBox(Node node, ImageButton chkbox) {
		// The tag carries the node so the one shared click listener knows which row was tapped.
		// MIDDLE gets the partial-check image and ON gets the full check.
		if (node.hasCheckBox()) {
			chkbox.setVisibility(View.VISIBLE);
		} else {
			chkbox.setVisibility(View.GONE);
		}
		chkbox.setTag(node);
		chkbox.setOnClickListener(checkClickListener);
		Enum state = node.getCheck_state();
		if (CheckState.OFF.equals(state)) {
			chkbox.setImageResource(R.drawable.check_no);
		} else if (state.equals(CheckState.MIDDLE)) {
			chkbox.setImageResource(R.drawable.check_ok2);
		} else {
			chkbox.setImageResource(R.drawable.check_ok);
		}
	}

	/**
	 * 绑定展开按钮的显示图标
	 *
	 * @param node 树上的一个节点
	 * @param icon 展开按钮
	 */
	protected void bindExpandIcon(Node node, ImageView icon) {
		// -1 means setIconRes was never called, so the view keeps whatever image it already had,
		// possibly one from a recycled row.
		if (node.isExpanded()) {
			if (expandedIconRes != -1) {
				icon.setImageResource(expandedIconRes);
			}
		} else {
			if (collapsedIconRes != -1) {
				icon.setImageResource(collapsedIconRes);
			}
		}
	}

	protected void bindIndent(Node node, RelativeLayout indent) {
		// Indents by 35 pixels per level; for example, level 2 gets 70 pixels of left padding.
		indent.setPadding(node.getLevel() * 35, 3, 3, 3);
	}

	/**
	 * 循环便利当前节点所有子孙后代，同步选中状态
	 *
	 * @param n     当前可见节点树的某一节点
	 * @param state 选中或不选
	 */
	public void setCheckStateRecursive(Node n, Enum state) {
		n.setCheck_state(state);
		for (int i = 0; i < n.getChildren().size(); i++) {
			setCheckStateRecursive(n.getChildren().get(i), state);
		}
		this.updateParentCheckState(n);
	}

	/**
	 * 设置是否启用级联效果,true启用<br>
	 * 默认true
	 *
	 * @param enable true启用
	 */
	public void setCheckCascade(boolean enable) {
		cascadeCheck = enable;
	}

	/**
	 * 联系人搜索结果过滤器，这里将包含勾选等过滤操作
	 */
	private class SearchFilter extends Filter {

		private Map<String, Node> matchedNodes = new ArrayMap<String, Node>();

		private boolean matches(CharSequence constraint, String nameKey) {
			if (TextUtils.isEmpty(nameKey)) {
				return false;
			}

			return nameKey.contains(constraint.toString().toUpperCase(Locale.getDefault()));
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();
			List<Node> nodes = new ArrayList<Node>();

			// An empty query yields an empty list, which publishResults treats as a signal to
			// restore unfilteredNodes.
			if (TextUtils.isEmpty(constraint)) {
				results.values = nodes;
				return results;
			}

			matchedNodes.clear();

			// 执行模糊搜索
			for (Node node : allNodes) {
				if (node.isRoot()) {
					continue;
				}
				Object nodeData = node.getData();
				// 跳过非联系人数据
				if (!(nodeData instanceof Friend)) {
					continue;
				}

				// 可检索姓名和排序字母
				Friend friend = (Friend) nodeData;
				if (friend.getRealName().contains("" + constraint)) {
					matchedNodes.put(friend.getUserId(), node);
				} else if (matches(constraint, friend.getSort())) {
					matchedNodes.put(friend.getUserId(), node);
				}
			}

			// 查询为一个，压入结果集，后续自动选中
			nodes.addAll(matchedNodes.values());
			results.values = nodes;

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			List<Node> nodes = (List<Node>) results.values;

			// A non-empty query with no matches shows an empty list rather than the full one.
			if (nodes != null && (nodes.size() > 0 || !TextUtils.isEmpty(constraint))) {
				// 如果搜索结果是最终结果
				if (1 == nodes.size()) {
					Node singleNode = nodes.get(0);
					singleNode.setCheck_state(CheckState.ON);
					setCheckStateRecursive(singleNode, CheckState.ON);
					nodes.clear();
					nodes.add(singleNode);
				}
				visibleNodes = nodes;
			} else {
				visibleNodes = unfilteredNodes;
			}

			notifyDataSetChanged();
		}
	}

	private Filter searchFilter;

	/**
	 * Created lazily and reused, so every search shares one matchedNodes map.
	 */
	public Filter getSearchFilter() {
		if (searchFilter == null) {
			searchFilter = new SearchFilter();
		}
		return searchFilter;
	}

	@Override
	public int getCount() {
		return visibleNodes.size();
	}

	@Override
	public Object getItem(int position) {
		return visibleNodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are recycled, so each branch sets every visibility it depends on, because a recycled
	 * view may carry another row type's settings.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sys_tree_listview_item_tree, null);
		}
		// 获取组件
		ImageButton mButton = ViewHolder.get(convertView, R.id.chbSelect);
		RelativeLayout mLine = ViewHolder.get(convertView, R.id.line_rl);
		ImageView mIcon = ViewHolder.get(convertView, R.id.ivIcon);
		TextView mText = ViewHolder.get(convertView, R.id.tvText);
		TextView textViewS = ViewHolder.get(convertView, R.id.textViewSection);
		RelativeLayout mInforl = ViewHolder.get(convertView, R.id.inforl);
		ImageView mExEc = ViewHolder.get(convertView, R.id.ivExEc);
		TextView mSelectNumTextView = ViewHolder.get(convertView, R.id.tv_select_num);
		TextView mLineTV = ViewHolder.get(convertView, R.id.tv_line);

		Node node = visibleNodes.get(position);
		if (node != null) {
			this.bindCheckBox(node, mButton);
			this.bindExpandIcon(node, mExEc);
			this.bindIndent(node, mLine);

			Object object = node.getData();
			if (object instanceof FriendGroup) {
				FriendGroup item = (FriendGroup) object;
				textViewS.setVisibility(View.GONE);
				mInforl.setVisibility(View.VISIBLE);
				mIcon.setVisibility(View.GONE);
				mExEc.setVisibility(View.VISIBLE);
				//避免已为0 的 人数显示为空
				updateCountText(mSelectNumTextView, node);


				mText.setText(node.getText());
				convertView.setBackgroundColor(context.getResources().getColor(R.color.white));

			} else if (object instanceof Friend) {
				textViewS.setVisibility(View.GONE);
				mInforl.setVisibility(View.VISIBLE);
				mExEc.setVisibility(View.GONE);
				mSelectNumTextView.setText("");
				mText.setTextSize(16);
				mIcon.setVisibility(View.VISIBLE);
				Friend item = (Friend) object;
				String backupAddress = AppConfig.getInstance().getBackupAddress();
				// The avatar URL is the configured backup address with the friend's image path
				// appended.
				imageLoader.displayImage(backupAddress + item.getHeader_image_url(), mIcon, options);
				if (item.getType().equals(AppConfig.getInstance().getDefaultRole())) {
					mText.setText(item.getRealName());
				} else {
					mText.setText(item.getRealName());
				}
				convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
			} else if (object instanceof String) {
				mIcon.setVisibility(View.GONE);
				mExEc.setVisibility(View.GONE);
				mText.setText("");
				textViewS.setText((String) object);
				textViewS.setVisibility(View.VISIBLE);
				mInforl.setVisibility(View.GONE);
				convertView.setBackgroundColor(context.getResources().getColor(R.color.hdxx_bg_gray_1));
			}

			//给最后一项Item去掉间隔线
			if (visibleNodes.size() > position + 1
					&& visibleNodes.get(position + 1).getFriendsZhuLiuItem().type == node.getFriendsZhuLiuItem().type) {
				mLineTV.setVisibility(View.VISIBLE);
			} else {
				mLineTV.setVisibility(View.GONE);
			}
		}

		return convertView;
	}
}
