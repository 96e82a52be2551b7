package com.ralnodor.hdketang.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.User;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 *          指定选择区域对话框
 */
public class SelectAreaPopupUtil {

    PopupWindow areaPopup;
    private PopupWindow popupWindow;
    View.OnClickListener confirmListener;
    private User currentUser;

    private int selectedIndex;

    /**
     * Without a current user nothing matches. Each friend's user id must be non-null.
     */
    private boolean isCurrentUser(Friend friend){
        return currentUser != null && friend.getUserId().equals(currentUser.getUserId());
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Every call builds a new popup. A popup still showing is not dismissed here, and its
     * reference is replaced.
     */
    public void show(View parent, Context context,List<Friend> friends) {
        currentUser = UserDbUtil.getCurrentUser(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pop_select_area, null);

        Button cancle = (Button) view.findViewById(R.id.btn_cancle);
        Button confirm = (Button) view.findViewById(R.id.btn_confirm);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a confirm listener the tap does nothing and the popup stays open. The
                // view's tag carries the selected position in friends.
                if (confirmListener != null) {
                    dismiss();
                    v.setTag(selectedIndex);
                    confirmListener.onClick(v);
                }
            }
        });
        WheelView wheel = (WheelView) view.findViewById(R.id.wheel);
        wheel.setViewAdapter(new FriendWheelAdapter(context,friends));
        // Registered before the default selection below, so moving the wheel to the current user
        // can update selectedIndex through this listener.
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(kankan.wheel.widget.WheelView wheel, int oldValue, int newValue) {
                selectedIndex = newValue;
            }
        });
        //缺省选择当前用户
        for(int i = 0; i < friends.size(); i++){
            if(isCurrentUser(friends.get(i))){
                wheel.setCurrentItem(i);
            }
        }
        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(view);
        popupWindow.setWidth(LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.AnimBottom);
        // Black with alpha 0xb0 (176 of 255), about 69 percent opaque.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    private class FriendWheelAdapter extends AbstractWheelTextAdapter {

        private List<Friend> friends;

        protected FriendWheelAdapter(Context context, List<Friend> friends) {
            // Each row inflates item_area and shows the friend's real name in area_name.
            super(context, R.layout.item_area, R.id.area_name);
            this.friends = friends;
        }

        @Override
        public int getItemsCount() {
            return friends.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return friends.get(index).getRealName();
        }
    }


}
