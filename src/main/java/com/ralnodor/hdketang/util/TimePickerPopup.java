/*
 * Shows a bottom-anchored popup with two wheels, hours 0 to 23 and minutes in 5-minute steps, and
 * reports the pick as minutes since midnight. Each wheel's changing listener writes its value into
 * the hour or minute field. The confirm button packs both into the clicked view's tag before
 * calling the caller's listener. Each call to show builds a new popup, and dismiss closes it.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralnodor.hdketang.R;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

//选择时间 popup
public class TimePickerPopup {
	View.OnClickListener confirmListener;
	PopupWindow popupWindow;

	public void dismiss(){
		if (timePopup!=null&&timePopup.isShowing()) {
			timePopup.dismiss();
		}
	}

	public void setConfirmListener(View.OnClickListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	/**
	 * hour holds 0 to 23 and minute holds a multiple of 5 from 0 to 55; both are updated only by
	 * the wheel listeners.
	 */
	private int hour,minute;
	private PopupWindow timePopup;
	public void show(View fromView,Context context){
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View pop=inflater.inflate(R.layout.pop_double_select_area,null);
		Button btn_cancle=(Button) pop.findViewById(R.id.btn_cancle);
		Button btn_confirm=(Button) pop.findViewById(R.id.btn_confirm);

		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (confirmListener!=null) {
					dismiss();
					// Total minutes since midnight, e.g. hour 9 with minute 30 gives 9*60+30 =
					// 570.
					view.setTag(hour*60+minute);
					confirmListener.onClick(view);
				}
			}
		});

		// The index of each hour entry equals its value, so the wheel index can be stored as the
		// hour directly.
		List<Integer> hours = new ArrayList<>();
		for(int i = 0;i<24;i++){
			hours.add(i);
		}

		final WheelView lw_wv=(WheelView) pop.findViewById(R.id.wheel_left);
		lw_wv.setViewAdapter(new TimeWheelAdapter(context, hours));
		lw_wv.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				hour = newValue;
			}
		});
		// Starts the hour wheel at index 1, which shows hour 1.
		lw_wv.setCurrentItem(1);

		List<Integer> minutes = new ArrayList<>();
		// Twelve entries: 0, 5, ..., 55.
		for(int i = 0;i<12;i++){
			minutes.add(i*5);
		}
		WheelView rw_wv=(WheelView) pop.findViewById(R.id.wheel_right);
		rw_wv.setViewAdapter(new TimeWheelAdapter(context, minutes));
		rw_wv.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Converts the wheel index back to minutes, e.g. index 7 becomes 35, matching the
				// list built above.
				minute = newValue*5;
			}
		});

		timePopup=new PopupWindow(context);
		// 设置加载的布局
		timePopup.setContentView(pop);
		timePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		timePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		timePopup.setFocusable(true);
		timePopup.setAnimationStyle(R.style.AnimBottom);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		timePopup.setBackgroundDrawable(dw);
		timePopup.showAtLocation(fromView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Shows each Integer as its decimal text, using the same row layout as the area picker.
	 */
	private class TimeWheelAdapter extends AbstractWheelTextAdapter {
		private List<Integer> items;

		protected TimeWheelAdapter(Context context,List<Integer> items) {
			super(context, R.layout.item_area, R.id.area_name);
			this.items=items;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return items.get(index)+"";
		}

		@Override
		public int getItemsCount() {
			return items.size();
		}
	}
}
