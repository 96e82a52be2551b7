/*
 * A list row that is either an entry or a section header, told apart by type, with display text, a
 * section position and an attached Node.
 */
package com.ralnodor.hdketang.entity;

public class MessageLatestZhuliuItem {
    public int type ;

    /**
     * Values for type: ITEM marks an entry row, SECTION a header row. setType accepts any int.
     */
    public static final int ITEM=0;
    public static final int SECTION=1;

    public String text;

    public int sectionPosition;

    private Node node;

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getSectionPosition() {
        return sectionPosition;
    }

    public void setSectionPosition(int sectionPosition) {
        this.sectionPosition = sectionPosition;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
