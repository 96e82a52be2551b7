/*
 * Shows a full-screen popup that lists template entries. show inflates the layout, binds the list
 * to an adapter over the given data and to the item listener set earlier, and centres the window
 * over the given view. The popup closes on the edit button or on a touch on the popup's own view
 * that falls outside the list's bounds. setOnItemClickListener must be called before show, because
 * the listener is attached while the content view is built.
 */
package com.ralnodor.hdketang.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

public class TemplatePopup {

	TemplatePopup templatePopup;
	View.OnClickListener onClickListener;
	private PopupWindow popupWindow;
	private ListView listView;
	private AdapterView.OnItemClickListener itemClickListener;
	private BaseAdapter adapter;

	@SuppressLint("ResourceAsColor")
	private View createContentView(Context context, List<TemplateContent> dataList) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.pop_perform_template, null);
		this.listView = (ListView) view.findViewById(R.id.lv_template);
		Button buttonEdit = (Button) view.findViewById(R.id.btn_edit_self);
		buttonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        this.listView = (ListView) view.findViewById(R.id.lv_template);
        this.adapter = new TemplateAdapter<>(context, dataList);
        this.listView.setAdapter(adapter);
        // itemClickListener is read at this point, so a listener set after show never reaches this
        // list.
        this.listView.setOnItemClickListener(itemClickListener);
        this.listView.requestFocus();
		return view;
	}

	/** 
	 * Determine if the touch position in Popupwindow scope, 'X_POS' and 'Y_POS' are acquired by the position of
	 * On Touch event 
	 * 
	 * @return This popup windows interior touch events, return true 
	 */  
	private boolean isTouchInside(View view, MotionEvent ev) {  
	  
		// Compares raw screen coordinates with the view's on-screen rectangle, edges included. For
		// example, a view at (0,200) that is 1080 wide and 600 tall accepts raw y from 200 to 800.
		int[] windowPos = new int[2];  
		view.getLocationOnScreen(windowPos);  
	  
		final int windowX = windowPos[0];  
		final int windowY = windowPos[1];  
		final float x_pos = ev.getRawX();  
		final float y_pos = ev.getRawY();  

		if (x_pos < windowX  
				|| x_pos > (windowX + view.getWidth())  
				|| y_pos < windowY  
				|| y_pos > (windowY + view.getHeight())) {
			return false; 
		}  
	  
		return true;  
	}  

	/**
	 * Does nothing when the popup was never shown or is already closed.
	 */
	public void dismiss() {
		if (null != popupWindow && popupWindow.isShowing())
			this.popupWindow.dismiss();
	}

	public void show(View contentView, Context context, List<TemplateContent> dataList) {
		final View view = createContentView(context, dataList);
		// -1 is MATCH_PARENT for both sides, so the window fills the screen and its outer view
		// receives touches beyond the list.
		this.popupWindow = new PopupWindow(view, -1, -1);
		this.popupWindow.setAnimationStyle(R.style.AnimBottom);
		this.popupWindow.setFocusable(true);
		this.popupWindow.setOutsideTouchable(true);
		this.popupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent_background)));
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View dropdownView = view.findViewById(R.id.lv_template);   
				if (!isTouchInside(dropdownView, event)) {
                    popupWindow.dismiss(); 
                } 
				// Returning true consumes every touch that reaches the outer view, whether or not
				// it closed the popup.
				return true;
			}
		});
        this.popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.itemClickListener = onItemClickListener;
	}

	/**
	 * Null until show has built the content view.
	 */
	public BaseAdapter getAdapter(){
		return this.adapter;
	}

    private class TemplateAdapter<T> extends BaseListAdapter<T> {
        public TemplateAdapter(Context context, List<T> dataList) {
            super(context, dataList);
        }

        @Override
        protected View bindView(int position, View view, ViewGroup parent) {
            // Reuses the recycled row when one is given, and otherwise inflates the row layout.
            if (view == null) {
                view = mInflater.inflate(R.layout.popup_listview_item, null);
            }
            TextView tipText = (TextView) ViewHolder.get(view, android.R.id.text1);
            // The row text is the item's toString(), so TemplateContent's toString decides what is
            // shown.
            String text = getItem(position).toString();
            tipText.setText(text);
            return view;
        }
    }

}
