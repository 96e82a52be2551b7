/*
 * Wraps a caller-supplied content view in a full-width drop-down popup and points the adapter and
 * click-listener setters at the ListView found inside it. When the view holds no ListView, a plain
 * white ListView becomes the whole content instead, so the setters always have a list to act on.
 */
package com.ralnodor.hdketang.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralnodor.hdketang.adapter.CourseVersionAdapter;

/**
 * 选择教材版本的下拉弹窗：在锚点视图下方显示版本列表，点击外部关闭。
 */
public class VersionPopupWindow extends PopupWindow {

	private final ListView listView;

	public VersionPopupWindow(Activity activity, View contentView) {
		super(activity);
		// Depth-first search: the view itself, then children in order; the first ListView met is
		// used.
		ListView found = findListView(contentView);
		listView = found != null ? found : new ListView(activity);
		if (found == null) {
			listView.setBackgroundColor(Color.WHITE);
		}
		// A found list keeps the whole contentView, so the layout around the list is shown too;
		// otherwise contentView is dropped.
		setContentView(found != null ? contentView : listView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// Outside touches close the popup only with a background drawable set, so a transparent
		// one is given that leaves the content's look unchanged.
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private static ListView findListView(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView child = findListView(group.getChildAt(i));
				if (child != null) {
					return child;
				}
			}
		}
		return null;
	}

	public void setAdapter(CourseVersionAdapter adapter) {
		listView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	/** 在 anchor 下方显示 */
	public void show(View anchor) {
		// Skips a null anchor and a second show while the popup is already open.
		if (anchor == null || isShowing()) {
			return;
		}
		showAsDropDown(anchor);
	}
}
