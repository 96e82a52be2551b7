/*
 * Dialog whose content is a ListView built in code, with one row per AppItem showing its icon and
 * title. A row click passes the position and item to StateSelectListener without dismissing the
 * dialog. Cancelling the dialog, for example with the back key, calls the listener's onCancel.
 */
package com.ralnodor.hdketang.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnodor.hdketang.entity.AppItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 学生卡状态（学习模式）选择对话框：列出各状态（图标 + 名称），点击回调
 * {@code onItemSelected(位置, 该项)}；按返回键或点外部取消时回调 onCancel。
 */
public class StateSelectDialog extends Dialog {

	private final StateSelectListener listener;
	private final List<AppItem> items;

	public StateSelectDialog(Context context, StateSelectListener listener, List<AppItem> items) {
		super(context);
		this.listener = listener;
		// A null list becomes an empty one, so the adapter and click handler never see null.
		this.items = items != null ? items : new ArrayList<AppItem>();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ListView listView = new ListView(context);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new StateAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (StateSelectDialog.this.listener != null) {
					// Positions come from the same list the adapter shows, so position indexes
					// items directly.
					StateSelectDialog.this.listener.onItemSelected(position, StateSelectDialog.this.items.get(position));
				}
			}
		});
		setContentView(listView);
		// This runs only when the dialog is cancelled, not on a plain dismiss().
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (StateSelectDialog.this.listener != null) {
					StateSelectDialog.this.listener.onCancel();
				}
			}
		});
	}

	private class StateAdapter extends BaseAdapter {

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			float density = context.getResources().getDisplayMetrics().density;
			LinearLayout row;
			// Recycled rows are reused as they are. New rows are built with the icon as child 0
			// and the text as child 1, the order the lookups below rely on.
			if (convertView instanceof LinearLayout) {
				row = (LinearLayout) convertView;
			} else {
				row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER_VERTICAL);
				// 12dp of padding; at density 3.0 that is 36 pixels.
				int pad = (int) (12 * density);
				row.setPadding(pad, pad, pad, pad);
				ImageView icon = new ImageView(context);
				row.addView(icon, new LinearLayout.LayoutParams((int) (32 * density), (int) (32 * density)));
				TextView text = new TextView(context);
				text.setTextSize(16);
				text.setTextColor(Color.BLACK);
				text.setPadding(pad, 0, 0, 0);
				row.addView(text);
			}
			AppItem item = items.get(position);
			ImageView icon = (ImageView) row.getChildAt(0);
			// An icon id of 0 means no icon, so the view is hidden, which also keeps a recycled
			// row's old icon out of sight.
			if (item.getIcon() != 0) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(item.getIcon());
			} else {
				icon.setVisibility(View.GONE);
			}
			((TextView) row.getChildAt(1)).setText(item.getTitle());
			return row;
		}
	}
}
