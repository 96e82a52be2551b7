/*
 * Shows a bottom-anchored popup with one cyclic wheel of area names, preselected to the area saved
 * in preferences. A changing listener keeps selectedIndex in step with the wheel, and the confirm
 * button hands that index to the caller's listener through the clicked view's tag. Each call to
 * show builds a new popup and stores the context that isCurrentArea reads.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.Domain;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

//选择区域 popup
public class AreaPickerPopup3 {
	/**
	 * Position in the areaData list passed to show, not an area id; it is updated only by the
	 * wheel's changing listener.
	 */
	private int selectedIndex;
	private Context context;
	private WheelView wheelView;
	/**
	 * True only when the saved "area_name" preference is non-empty and equals this area's name, so
	 * a missing preference preselects nothing.
	 */
	private boolean isCurrentArea(Domain area){
		String name=PrefUtil.getString(context, "area_name");
		return !TextUtils.isEmpty(name)&&name.equals(area.getAreaName());
	}

	public void dismiss(){
		if (popup!=null&&popup.isShowing()) {
			popup.dismiss();
		}
	}

	public void setConfirmListener(View.OnClickListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	View.OnClickListener confirmListener;
	PopupWindow popupWindow;
	private PopupWindow popup;
	public void show(View fromView, Context context,List<Domain> areaData){
		this.context = context;
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View pop=inflater.inflate(R.layout.pop_select_area,null);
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
					// The listener reads the choice from the tag, e.g. picking the third list
					// entry yields Integer 2.
					view.setTag(selectedIndex);
					confirmListener.onClick(view);
				}
			}
		});

		wheelView =(WheelView) pop.findViewById(R.id.wheel);
		wheelView.setViewAdapter(new AreaWheelAdapter(context,areaData));
		wheelView.setVisibleItems(8);
		wheelView.setCyclic(true);
		wheelView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				selectedIndex = newValue;
			}
		});

		// Every match calls setCurrentItem, so if several entries share the saved name, the last
		// one is left selected.
		for(int i = 0;i<areaData.size();i++){
			if (isCurrentArea(areaData.get(i))) {
				wheelView.setCurrentItem(i);
			}
		}


		popup=new PopupWindow(context);
		// 设置加载的布局
		popup.setContentView(pop);
		popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);
		popup.setAnimationStyle(R.style.AnimBottom);
		// Translucent black backdrop behind the wheel, in ARGB form.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		popup.setBackgroundDrawable(dw);
		popup.showAtLocation(fromView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Shows each Domain's area name as a wheel row; the row count follows the list size.
	 */
	private class AreaWheelAdapter extends AbstractWheelTextAdapter {
		private List<Domain> areas;
		private int lastIndex;
		protected AreaWheelAdapter(Context context, List<Domain> areas) {
			super(context, R.layout.item_area, R.id.area_name);
			this.areas=areas;
		}

		@Override
		protected CharSequence getItemText(int index) {
			lastIndex = index;
			return areas.get(index).getAreaName();
		}

		@Override
		public int getItemsCount() {
			return areas.size();
		}
	}
}
