/*
 * Adapts the expanded nodes of the contacts tree to one shared row layout, and each row shows only
 * the parts its data needs. Friends show an avatar and name, strings show a letter header, and
 * anything else is treated as a group with an arrow, a name and a count. getItemViewType picks the
 * row type, preferring the type stored on the node and otherwise going by the data's class; group
 * rows are the type pinned at the top of the list. setNodes only replaces the node list, so the
 * caller must call notifyDataSetChanged afterwards for the list to redraw. sectionIndex is filled
 * in from outside and only stored here.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.FriendsZhuLiuItem;
import com.ralnodor.hdketang.entity.Node;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.PinnedSectionListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通讯录分组列表（R.layout.sys_tree_listview_item_tree）。列表项为已展开的节点：
 * 分组行（FriendGroup）显示组名、人数和展开/收起箭头；联系人行（Friend）显示头像和姓名；
 * 字母索引行（String）显示字母分隔条。
 * <p>
 * {@link #sectionIndex} 保存侧边字母条跳转的位置：字母 → 行号，"first" 为展开的分组，"end" 为其最后一个成员之后。
 * 分组行在列表顶部悬停（PinnedSectionListView）。
 */
public class FriendsTreeAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionAdapter {

	/** 字母索引 → 列表位置，由界面在展开分组时填写 */
	public final Map<String, Integer> sectionIndex = new HashMap<String, Integer>();

	private final Context context;
	private final LayoutInflater inflater;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private final DisplayImageOptions avatarOptions;
	/**
	 * A private copy refilled by setNodes, so later changes to the caller's list are not seen.
	 */
	private final List<Node> nodes = new ArrayList<Node>();

	public FriendsTreeAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.avatarOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.lxr_head);
	}

	public void setNodes(List<Node> list) {
		nodes.clear();
		if (list != null) {
			nodes.addAll(list);
		}
	}

	@Override
	public int getCount() {
		return nodes.size();
	}

	@Override
	public Node getItem(int position) {
		return nodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** 行类型：FriendsZhuLiuItem 的 ITEM / SECTION / KEYINDEX，节点没有时按数据判断 */
	@Override
	public int getItemViewType(int position) {
		Node node = nodes.get(position);
		FriendsZhuLiuItem item = node.getFriendsZhuLiuItem();
		// A stored type is used only if it lies between ITEM and KEYINDEX; anything else, or no
		// item at all, falls through to the class checks.
		if (item != null && item.getType() >= FriendsZhuLiuItem.ITEM && item.getType() <= FriendsZhuLiuItem.KEYINDEX) {
			return item.getType();
		}
		Object data = node.getData();
		if (data instanceof Friend) {
			return FriendsZhuLiuItem.ITEM;
		}
		if (data instanceof String) {
			return FriendsZhuLiuItem.KEYINDEX;
		}
		// Nodes whose data is neither a Friend nor a String, including null data, count as group
		// rows.
		return FriendsZhuLiuItem.SECTION;
	}

	@Override
	public int getViewTypeCount() {
		// ListView requires every value from getItemViewType to lie between 0 and this count minus
		// one, so the ITEM to KEYINDEX range must hold exactly these three values.
		return 3;
	}

	/** 分组行悬停 */
	@Override
	public boolean isPinnedType(int viewType) {
		return viewType == FriendsZhuLiuItem.SECTION;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sys_tree_listview_item_tree, parent, false);
		}
		View checkBox = convertView.findViewById(R.id.chbSelect);
		ImageView icon = (ImageView) convertView.findViewById(R.id.ivIcon);
		TextView text = (TextView) convertView.findViewById(R.id.tvText);
		TextView section = (TextView) convertView.findViewById(R.id.textViewSection);
		View info = convertView.findViewById(R.id.inforl);
		ImageView expandIcon = (ImageView) convertView.findViewById(R.id.ivExEc);
		TextView countText = (TextView) convertView.findViewById(R.id.tv_select_num);
		View line = convertView.findViewById(R.id.tv_line);

		// 通讯录只浏览，不勾选
		checkBox.setVisibility(View.GONE);
		Node node = nodes.get(position);
		Object data = node.getData();
		if (data instanceof Friend) {
			Friend friend = (Friend) data;
			section.setVisibility(View.GONE);
			info.setVisibility(View.VISIBLE);
			expandIcon.setVisibility(View.GONE);
			countText.setText("");
			icon.setVisibility(View.VISIBLE);
			// An empty avatar path cancels any pending load for the reused view and shows the
			// default head, so a late image from an earlier row cannot appear here.
			if (TextUtils.isEmpty(friend.getHeader_image_url())) {
				imageLoader.cancelDisplayTask(icon);
				icon.setImageResource(R.drawable.lxr_head);
			} else {
				// The path is appended directly to the backup address, without the image address
				// lookup that FriendRelationAdapter uses.
				imageLoader.displayImage(AppConfig.getInstance().getBackupAddress() + friend.getHeader_image_url(),
						icon, avatarOptions);
			}
			text.setText(friend.getRealName());
		} else if (data instanceof String) {
			// Letter rows hide the whole info block, so the icon and text left over from a
			// recycled row stay out of sight.
			section.setVisibility(View.VISIBLE);
			section.setText((String) data);
			info.setVisibility(View.GONE);
		} else {
			// 分组（FriendGroup 或没有数据的分组节点）
			section.setVisibility(View.GONE);
			info.setVisibility(View.VISIBLE);
			icon.setVisibility(View.GONE);
			expandIcon.setVisibility(View.VISIBLE);
			// A hidden node is drawn collapsed with a right arrow, and a visible one expanded with
			// a down arrow.
			expandIcon.setImageResource(node.isHidden() ? R.drawable.arrow_right : R.drawable.arrow_down);
			// The node's text is used when the data is a FriendGroup or the text is not null; only
			// a non-group node with null text shows an empty name.
			text.setText(data instanceof FriendGroup || node.getText() != null ? node.getText() : "");
			// The value of getRenShu is shown beside the name as the count.
			countText.setText(String.valueOf(node.getRenShu()));
		}
		// 同类的下一行存在时显示分隔线
		boolean sameNext = position + 1 < nodes.size()
				&& sameKind(nodes.get(position + 1), node);
		// The last row never has a line; two Friend rows in a row show it under the first, while a
		// Friend followed by a String header hides it.
		line.setVisibility(sameNext ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private static boolean sameKind(Node a, Node b) {
		Object da = a.getData();
		Object db = b.getData();
		// Two null data values count as the same kind, and one null with one non-null never does;
		// otherwise the exact runtime classes must match, so a subclass counts as a different
		// kind.
		if (da == null || db == null) {
			return da == db;
		}
		return da.getClass() == db.getClass();
	}
}
