/*
 * Shows a bottom-anchored popup with a wheel of CommonType names and cancel and confirm buttons.
 * Scrolling the wheel stores its current row in selectedIndex. Confirm closes the popup, puts that
 * index on the clicked button as its tag and passes the button to the listener set through
 * setConfirmListener. Each show call builds a new PopupWindow and keeps it in popupWindow, which
 * dismiss closes if it is showing.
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
import com.ralnodor.hdketang.entity.CommonType;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class AreaPickerPopup2 {
	PopupWindow pickerPopup;
	View.OnClickListener confirmListener;
	/**
	 * Starts at 0 and changes only when the wheel moves, so confirming before any scroll reports
	 * index 0; the value is not reset between show calls.
	 */
	private int selectedIndex;

	/**
	 * Does nothing when show has not run yet or when the popup is already closed.
	 */
	public void dismiss(){
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}
	
	public void setConfirmListener(View.OnClickListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	/**
	 * Feeds the wheel from the given list: each row's text is that entry's name, and the row count
	 * is the list size.
	 */
	private class AreaWheelAdapter extends AbstractWheelTextAdapter{

		private List<CommonType> areas;
		protected AreaWheelAdapter(Context context,List<CommonType> areas) {
			super(context, R.layout.item_area, R.id.area_name);
			this.areas = areas;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return areas.get(index).getName();
		}

		@Override
		public int getItemsCount() {
			return areas.size();
		}
		
	}
	
	private PopupWindow popupWindow;
	public void show(final View alignView,final Context context,final List<CommonType> areas){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.pop_select_area, null);
        Button btnCancle = (Button)contentView.findViewById(R.id.btn_cancle);
        Button btnConfirm = (Button)contentView.findViewById(R.id.btn_confirm);
        btnCancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener set, confirm neither closes the popup nor reports anything.
				if(confirmListener != null){
					dismiss();
	            	// The listener reads the chosen row from the view tag as an Integer, e.g. the
	            	// third row gives 2.
	            	v.setTag(selectedIndex);
	            	confirmListener.onClick(v);
				}
			}
		});
        WheelView wheelView = (WheelView)contentView.findViewById(R.id.wheel);
        wheelView.setViewAdapter(new AreaWheelAdapter(context, areas));
        wheelView.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// newValue is the wheel's row index, which is also the position in areas.
				selectedIndex = newValue;
			}
		});
        // A new window is created on every call, and only this latest one is reachable by dismiss.
        popupWindow = new PopupWindow(context);
       
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.AnimBottom);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        popupWindow.setBackgroundDrawable(dw);
        // Full width and content height, pinned to the bottom of the window that contains
        // alignView.
        popupWindow.showAtLocation(alignView, Gravity.BOTTOM, 0, 0);
	}
}
