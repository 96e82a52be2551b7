/*
 * A row for a sectioned list that carries text, a section position, a Node and a type code. The
 * type code is ITEM (0), SECTION (1) or KEYINDEX (2), and it reads as ITEM when never set.
 */
package com.ralnodor.hdketang.entity;

public class FriendsZhuLiuItem {
	private Node node;
	/**
	 * Public, and also reachable through the accessors below.
	 */
	public String  text;
	public int sectionPosition;

	public int  type ;
	public static final int ITEM = 0;
	public static final int SECTION = 1;
	public static final int KEYINDEX=2;

	
	public Node getNode() {
		return node;
	}
	public int getSectionPosition() {
		return sectionPosition;
	}
	public String getText() {
		return text;
	}
	public int getType() {
		return type;
	}
	public void setNode(Node node) {
		this.node = node;
	}
	public void setSectionPosition(int sectionPosition) {
		this.sectionPosition = sectionPosition;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setType(int type) {
		this.type = type;
	}
}
