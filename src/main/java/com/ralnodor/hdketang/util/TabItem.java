/*
 * Holds a tab's title and page address, set once in the constructor and only read afterwards.
 */
package com.ralnodor.hdketang.util;

/**
 * 网页顶部标签：标题与对应页面地址
 */
public class TabItem {
    private final String title;
    private final String url;

    public TabItem(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
