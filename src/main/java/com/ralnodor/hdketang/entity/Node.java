/*
 * A tree node for a checkable, expandable selection list. Each node keeps a parent link and a list
 * of children, and level, ancestry, collapse state and parent check state are all found by walking
 * parent links upward. Display data such as label, sort key, icon and head counts sits beside an
 * arbitrary data object, and the type of that object decides whether the node is a leaf.
 */
package com.ralnodor.hdketang.entity;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;

public class Node implements Cloneable {
	private static final long serialVersionUID = 1L;
	public static final String LABLE = "label";
	private String text;
	private String value;
	private Node parent;
	/**
	 * setParent and add are separate, so code that builds the tree must set both sides of each
	 * link itself.
	 */
	private List<Node> children = new ArrayList<Node>();

	/**
	 * Holds one of the CheckState values; the parent-check methods compare against OFF and ON.
	 */
	private Enum check_state = CheckState.OFF;//这个结点的选中状态

	private boolean isExpanded = false;
	private boolean hasCheckBox = true;
	private boolean isClass = true; ///该结点是否是班级结点
	public int sectionPosition;
	private Node allNode;//全班结点


	private String userid;
	private String label;
	private String sortKey; ///排序用
	private String dianhua;
	private String icon;
	private String type;
	private Object data;
	private boolean iskeyindex;
	private boolean is_virtual; // 是否是虚拟结点
	private boolean isHidden; //是否是隐藏结点
	private FriendsZhuLiuItem friendsZhuLiuItem;

	private int clickPos;
	/** 班级人数 */
	private int renShu;
	/** 已经选择的人 */
	private int choseRenShu;

	ArrayMap<String, Node> groupArrayMap;

	public Node(String text, String value) {
		this.text = text;
		this.value = value;
	}

	/**
	 * Object.clone copies fields shallowly, so the clone shares the children list, parent, data
	 * and group map with the original. It returns null only if cloning throws, which Cloneable
	 * prevents here.
	 */
	@Override
	public Node clone(){
		Node node = null ;
		try{
			node = (Node)super.clone();
		}catch (CloneNotSupportedException e){
			e.printStackTrace() ;
		}
		return node ;
	}
	public Node getAllNode() {
		return allNode;
	}

	public Enum getCheck_state() {
		return check_state;
	}

	public List<Node> getChildren() {
		return children;
	}

	public int getChoseRenShu() {
		return choseRenShu;
	}

	public int getClickPos() {
		return clickPos;
	}

	public Object getData() {
		return data;
	}

	public String getDianhua() {
		return dianhua;
	}

	public FriendsZhuLiuItem getFriendsZhuLiuItem() {
		return friendsZhuLiuItem;
	}

	public ArrayMap<String, Node> getGroupArrayMap() {
		return groupArrayMap;
	}

	public String getIcon() {
		return icon;
	}

	public String getLabel() {
		return label;
	}


	public int getLevel() {
		// A root is level -1, its children are level 0, and their children are level 1.
		if (parent == null) {
			return -1;
		}
		return parent.getLevel() + 1;
	}

	public Node getParent() {
		return parent;
	}


	public void setParent(Node parent) {
		this.parent = parent;
	}

	public int getRenShu() {
		return renShu;
	}

	public int getSectionPosition() {
		return sectionPosition;
	}

	public String getSortKey() {
		return sortKey;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public String getUserid() {
		return userid;
	}

	public String getValue() {
		return value;
	}

	public boolean hasCheckBox() {
		return hasCheckBox;
	}

	public boolean isClass() {
		return isClass;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public boolean isIs_virtual() {
		return is_virtual;
	}

	public boolean isIskeyindex() {
		return iskeyindex;
	}

	public boolean isLeaf() {
		// A node is a leaf only when its data is a Friend or a String; a FriendGroup, null or any
		// other type gives false.
		boolean dataIsLeaf = false;

		Object data = getData();
		if (!(data instanceof FriendGroup)) {
			if (data instanceof Friend) {
				dataIsLeaf = true;
			} else if (data instanceof String) {
				dataIsLeaf = true;
			}
		}
		return  dataIsLeaf;
	}

	public boolean isParent(Node node_parent) {
		// Walks up the ancestors and is true if any of them equals node_parent, not only the
		// direct parent.
		if (parent == null) {
			return false;
		}
		if (node_parent.equals(parent)) {
			return true;
		}
		return parent.isParent(node_parent);
	}

	public boolean isParentChecked() {
		if (parent == null) {
			return false;
		}
		// Both MIDDLE and ON count as checked here; isParentCheckedOn accepts only ON.
		if (parent.check_state.equals(CheckState.OFF)) {
			return false;
		}
		return true;
	}

	public boolean isParentCheckedOn() {
		if (parent == null) {
			return false;
		}
		return parent.check_state.equals(CheckState.ON);
	}

	public boolean isParentCollapsed() {
		// Climbs while each ancestor is expanded. Any collapsed ancestor gives true, and if all
		// are expanded the root's own flag decides: a collapsed root gives true. For example, with
		// root expanded and parent collapsed, a child returns true.
		Node node_parent = parent;
		if (node_parent == null) {
			if (isExpanded) {
				return false;
			} else {
				return true;
			}
		}

		if (node_parent.isExpanded()) {
			return node_parent.isParentCollapsed();
		} else {
			return true;
		}
	}

	public boolean isRoot() {
		return parent == null;
	}

	public void remove(int  index){
		children.remove(index);
	}
	public void remove(Node node) {
		// Node does not override equals, so contains and remove match by identity.
		if (children.contains(node)) {
			this.children.remove(node);
		}
	}

	public void setAllNode(Node allNode) {
		this.allNode = allNode;
	}

	public void add(Node c) {
		// Adding the same node instance twice leaves a single entry.
		if (!children.contains(c)) {
			children.add(c);
		}
	}
	public void clear(){
		children.clear();
	}

	public void setCheckBox(boolean hasCheckBox) {
		this.hasCheckBox = hasCheckBox;
	}

	public void setCheck_state(Enum check_state) {
		this.check_state = check_state;
	}

	public void setChildren(List<Node> children) {
		// Replaces the list object itself and leaves the parent field of the new children as it
		// is.
		this.children = children;
	}

	public void setChoseRenShu(int choseRenShu) {
		this.choseRenShu = choseRenShu;
	}

	public void setClass(boolean isClass) {
		this.isClass = isClass;
	}

	public void setClickPos(int clickPos) {
		this.clickPos = clickPos;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setDianhua(String dianhua) {
		this.dianhua = dianhua;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public void setFriendsZhuLiuItem(FriendsZhuLiuItem friendsZhuLiuItem) {
		this.friendsZhuLiuItem = friendsZhuLiuItem;
	}

	public void setGroupArrayMap(ArrayMap<String, Node> groupArrayMap) {
		this.groupArrayMap = groupArrayMap;
	}

	public void setHidden(boolean ishidden) {
		this.isHidden = ishidden;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setIs_virtual(boolean is_virtual) {
		this.is_virtual = is_virtual;
	}

	public void setIskeyindex(boolean iskeyindex) {
		this.iskeyindex = iskeyindex;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setRenShu(int renShu) {
		this.renShu = renShu;
	}

	public void setSectionPosition(int sectionPosition) {
		this.sectionPosition = sectionPosition;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * MIDDLE sits between OFF and ON, and isParentChecked treats it as checked.
	 */
	public static enum CheckState {
		OFF, MIDDLE, ON
	}

}
