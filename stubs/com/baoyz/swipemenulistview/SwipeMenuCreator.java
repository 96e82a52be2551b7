/*
 * Stand-in for com.baoyz.swipemenulistview.SwipeMenuCreator (SwipeMenuListView library), which no
 * registry serves.
 */
package com.baoyz.swipemenulistview;

/** Fills the menu of a list item with its items; called once for each item view made. */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
