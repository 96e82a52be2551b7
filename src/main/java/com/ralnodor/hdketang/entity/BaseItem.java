/*
 * Immutable value for one popup menu entry. Adapters that show items through toString display the
 * label text directly.
 */
package com.ralnodor.hdketang.entity;

/**
 * 弹出菜单项：编号、文字与图标（-1 表示无图标）
 */
public class BaseItem {
    private int id;
    private String text;
    /**
     * Android drawable resource id. Callers check for -1 before loading it.
     */
    private int drawable;

    public BaseItem(int id, String text, int drawable) {
        this.id = id;
        this.text = text;
        this.drawable = drawable;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getDrawable() {
        return drawable;
    }

    /**
     * 菜单显示的文字
     */
    @Override
    public String toString() {
        return text;
    }
}
