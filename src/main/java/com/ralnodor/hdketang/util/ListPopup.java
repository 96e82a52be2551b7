/*
 * Shows a full-screen list popup anchored to the bottom of a parent view. Each item is rendered
 * with toString(), and row taps go to a caller-supplied OnItemClickListener. show() inflates the
 * list layout and builds the adapter. It also installs a touch handler on the content that
 * dismisses the popup when a touch lands outside the list's screen bounds. setOnItemClickListener
 * must be called before show(), because createContentView copies the current listener into the
 * ListView when it is built. getAdapter returns the adapter from the most recent show().
 */
package com.ralnodor.hdketang.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

public class ListPopup<T> {

    /**
     * Assigned in createContentView; holds the ListView of the most recently shown popup.
     */
    ListView listView = null;

    private BaseAdapter adapter;
    int position = 0;
    Object tag;
    @SuppressLint("ResourceAsColor")
    private View createContentView(Context context, List<T> items) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.pop_bjq, null);
        listView = (ListView) contentView.findViewById(R.id.lv_pop);
        adapter = new PopupListAdapter(context, items);
        listView.setAdapter(adapter);
        // Installs whatever listener is set at this moment. A later setOnItemClickListener call
        // does not reach a list that is already shown.
        listView.setOnItemClickListener(itemClickListener);
        listView.requestFocus();
        return contentView;
    }

    /**
     * 判断点击位置是否在 List 的区域之内
     */
    private boolean isTouchInside(View v, MotionEvent event) {
        // Edges count as inside. Both the raw event coordinates and the bounds are screen
        // coordinates.
        int[] location = new int[2];
        // Example: with the list at (0,400) and size 720x600, a touch at raw y=300 is outside, and
        // y=1000 is the bottom edge, which counts as inside.
        v.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        return !(event.getRawX() < left || event.getRawX() > left + v.getWidth()
                || event.getRawY() < top || event.getRawY() > top + v.getHeight());
    }

    /**
     * 关闭弹出框
     */
    public void dismiss() {
        // Does nothing when the popup was never shown or is already closed.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    View.OnClickListener clickListener;

    private View.OnClickListener outsideClickListener;

    public void setOutsideClickListener(View.OnClickListener onClickListener) {
        this.outsideClickListener = onClickListener;
    }

    PopupWindow popupWindow;

    /**
     * 在屏幕底部显示列表弹框
     */
    public void show(View parent, Context context, List<T> items) {

        View view = createContentView(context, items);
        // MATCH_PARENT in both directions makes the content cover the whole window, so taps around
        // the list reach the content view's touch listener below.
        popupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        popupWindow.setAnimationStyle(R.style.AnimationPreview);
        // 设置PopupWindow外部区域是否可触摸
        // 如果该PopupWindow的背景背景不为空
        // 而且该PopupWindow是可以获取焦点的
        // (也就是popupwindow.setFocusable(true);)
        // 那么该PopupWindow会拦截这个touch事件
        // 从而导致外部区域无法接收触摸事件
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.alpha(128)));

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                // Looks the list up inside this popup's own view, so the bounds check uses this
                // window's list.
                final View listView = view.findViewById(R.id.lv_pop);
                // Every touch event is checked, including down, move and up. The first one outside
                // the list dismisses the popup.
                if (!isTouchInside(listView, event)) {
                    popupWindow.dismiss();
                }

                return true;// 这里如果返回true的话，touch事件将被拦截
                // 拦截后PopupWindow的onTouchEvent不被调用，这样点击外部区域无效
            }
        });
        // Gravity.BOTTOM with zero offsets pins the window to the bottom of the parent's window.
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

    }

    AdapterView.OnItemClickListener itemClickListener;

    public void setOnItemClickListener(
            AdapterView.OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    /**
     * Returns null before the first show(), because the adapter is created there.
     */
    public BaseAdapter getAdapter() {
        return adapter;
    }

    private class PopupListAdapter extends BaseListAdapter<T> {

        public PopupListAdapter(Context context, List<T> items) {
            super(context, items);
        }

        @Override
        protected View bindView(int position, View convertView, ViewGroup parent) {
            // Reuses the row the ListView hands back and inflates a new one only when none is
            // supplied.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.popup_listview_item,
                        null);
            }

            TextView tv = ViewHolder.get(convertView, android.R.id.text1);
            T item = getItem(position);
            tv.setText(item.toString());
            return convertView;
        }
    }

}
