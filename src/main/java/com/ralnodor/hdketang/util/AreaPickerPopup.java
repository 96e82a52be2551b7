/*
 * Shows a bottom-anchored popup whose wheel lists class names and reports the chosen row to a
 * caller-supplied listener. show() inflates the layout, fills the wheel from the given list, moves
 * the wheel to the entry whose classId matches the current class, and then displays the popup over
 * the parent view. A change listener keeps selectedIndex in step with the wheel. On confirm, the
 * popup is dismissed and the index is stored as the tag of the clicked button before the click is
 * passed on. The listener therefore has to be set before the user presses confirm.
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
import com.ralnodor.hdketang.entity.SSOClassInfo;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class AreaPickerPopup {
    PopupWindow popupWindow;
    View.OnClickListener confirmListener;
    private WheelView wheelView;
    /**
     * Wheel position last reported by the change listener. It stays 0 until the wheel reports a
     * change, and it is what confirm hands to the listener.
     */
    private int selectedIndex;
    private SSOClassInfo currentClass;

    /**
     * Compares only classId. It is false when no current class was given, so no row is preselected
     * in that case.
     */
    private boolean isSameClass(SSOClassInfo classInfo) {
        return currentClass != null && currentClass.classId.equals(classInfo.classId);

    }
    /**
     * Does nothing if show() has not yet created the popup or if the popup is already closed.
     */
    public void dismiss(){
        if (popup!=null&&popup.isShowing()){
            popup.dismiss();
        }
    }
    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }
    private Context context;
    public void show(View parent,Context cxt,List<SSOClassInfo> classInfos,
            SSOClassInfo currentClassInfo){
        this.context = cxt;
        this.currentClass = currentClassInfo;
        LayoutInflater inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.pop_select_area, null);
        Button btnCancle = (Button) v.findViewById(R.id.btn_cancle);
        Button btnConfirm = (Button) v.findViewById(R.id.btn_confirm);
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // With no confirm listener set, this button neither dismisses the popup nor reports
        // anything. With one set, the receiver reads the selected row from the clicked view's tag
        // as an Integer.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    dismiss();
                    v.setTag(selectedIndex);
                    confirmListener.onClick(v);
                }
            }
        });
        wheelView = (WheelView) v.findViewById(R.id.wheel);
        wheelView.setViewAdapter(new AreaWheelAdapter(cxt,classInfos));
        wheelView.setVisibleItems(8);

        // Registered before the preselection loop so the wheel has its change listener in place
        // before setCurrentItem is called.
        wheelView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedIndex = newValue;
            }
        });
        // 选中当前显示的班级
        for (int i = 0 ; i < classInfos.size(); i++){
            if (isSameClass(classInfos.get(i))){
                wheelView.setCurrentItem(i);
            }
        }

        popup = new PopupWindow(cxt);
        popup.setContentView(v);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setAnimationStyle(R.style.AnimBottom);
        // The alpha byte 0xB0 is 176 of 255, so the backdrop is black at roughly 69% opacity.
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        popup.setBackgroundDrawable(dw);
        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
    private PopupWindow popup;
    /**
     * Supplies one text row per class, using the className field and the item_area layout's
     * area_name text view.
     */
    private class AreaWheelAdapter extends AbstractWheelTextAdapter {

        private List<SSOClassInfo> items;
        private int currentPosition;

        // Constructor
        protected AreaWheelAdapter(Context context,List<SSOClassInfo> list) {
            super(context, R.layout.item_area, R.id.area_name);
            items = list;
        }


        @Override
        protected CharSequence getItemText(int index) {
            currentPosition = index;
            return items.get(index).className;
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }
    }


}
