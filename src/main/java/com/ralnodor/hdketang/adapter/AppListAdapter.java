/*
 * Adapter for an app grid. setItems copies the given list and refreshes the grid. getView builds
 * each cell in code the first time, then fills it from an AppItem: the icon, a red dot for updated
 * apps, the title, and optionally a description. Subclasses turn the description on by overriding
 * showsDescription.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.AppItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用首页第一行的应用网格：每格显示图标和名称，有更新的应用在图标右上角显示红点。
 */
public class AppListAdapter extends BaseAdapter {

	/**
	 * View ids set in code on the cell's children, so getView can find them again in a recycled
	 * cell.
	 */
	protected static final int ID_ICON = 1;
	protected static final int ID_NEW = 2;
	protected static final int ID_TITLE = 3;
	protected static final int ID_DES = 4;

	protected final Context context;
	/**
	 * Owned by this adapter. setItems copies entries into it, so later changes to the caller's
	 * list are not seen.
	 */
	protected final List<AppItem> items = new ArrayList<AppItem>();

	public AppListAdapter(Context context) {
		this.context = context;
	}

	public void setItems(List<AppItem> list) {
		items.clear();
		// A null list clears the grid.
		if (list != null) {
			items.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids change when items are reordered.
		return position;
	}

	/** 是否在名称下显示应用说明 */
	protected boolean showsDescription() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createCell();
		}
		AppItem item = items.get(position);
		ImageView icon = (ImageView) convertView.findViewById(ID_ICON);
		// An icon value of 0 means no icon is set, and the default R.drawable.icon is shown.
		if (item.getIcon() != 0) {
			icon.setImageResource(item.getIcon());
		} else {
			icon.setImageResource(R.drawable.icon);
		}
		// Every child's visibility is set on every bind, so a recycled cell never keeps the
		// previous item's dot or description.
		convertView.findViewById(ID_NEW).setVisibility(item.getIsNew() ? View.VISIBLE : View.GONE);
		((TextView) convertView.findViewById(ID_TITLE)).setText(item.getTitle());
		TextView des = (TextView) convertView.findViewById(ID_DES);
		// The description shows only when the subclass enables it and the text is not empty.
		// Otherwise it is hidden.
		if (showsDescription() && !TextUtils.isEmpty(item.getDes())) {
			des.setVisibility(View.VISIBLE);
			des.setText(item.getDes());
		} else {
			des.setVisibility(View.GONE);
		}
		return convertView;
	}

	private View createCell() {
		float density = context.getResources().getDisplayMetrics().density;
		LinearLayout cell = new LinearLayout(context);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		// Sizes scale with screen density. At density 2.0, the 8 dp padding is 16 px and the 48 dp
		// icon is 96 px.
		int pad = (int) (8 * density);
		cell.setPadding(pad, pad, pad, pad);

		FrameLayout frame = new FrameLayout(context);
		ImageView icon = new ImageView(context);
		icon.setId(ID_ICON);
		int size = (int) (48 * density);
		frame.addView(icon, new FrameLayout.LayoutParams(size, size));
		ImageView dot = new ImageView(context);
		dot.setId(ID_NEW);
		dot.setImageResource(R.drawable.red_point1);
		frame.addView(dot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		cell.addView(frame);

		TextView title = new TextView(context);
		title.setId(ID_TITLE);
		title.setGravity(Gravity.CENTER);
		title.setSingleLine(true);
		cell.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView des = new TextView(context);
		des.setId(ID_DES);
		des.setGravity(Gravity.CENTER);
		des.setTextSize(11);
		des.setSingleLine(true);
		cell.addView(des, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return cell;
	}
}
