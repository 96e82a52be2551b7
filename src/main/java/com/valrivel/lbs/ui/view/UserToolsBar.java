/*
 * Picks one of two bottom bars by the card type cached in UserCache and adds it full width to this
 * vertical layout; the user argument only goes on to the chosen bar's constructor.
 */
package com.valrivel.lbs.ui.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.ralnodor.hdketang.util.UserCache;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.ui.bottombar.CardBottomBar;
import com.valrivel.lbs.ui.bottombar.PeiQiBottomBar;

/**
 * 地图页面底部的工具栏：手表（卡类型 5）用 PeiQiBottomBar（含和孩子聊天），其余卡用 CardBottomBar。
 * 卡类型取学生信息里的那个（AccountManager.openLbsPage 按它打开 AGDLbsActivity 或 GDLbsActivity）；
 * 本地卡片表里存的类型只是 1 或 2。
 */
public class UserToolsBar extends LinearLayout {
    /** 卡类型：手表。 */
    public static final int CARD_TYPE_WATCH = 5;

    public UserToolsBar(Context context, PingAnTongUserTable user) {
        super(context);
        setOrientation(VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The type is read once here, so the bar chosen stays until a new UserToolsBar is made.
        if (UserCache.getCardType() == CARD_TYPE_WATCH) {
            addView(new PeiQiBottomBar(context, user), params);
        } else {
            addView(new CardBottomBar(context, user), params);
        }
    }
}
