package com.valrivel.lbs.ui.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.ui.bottombar.CardBottomBar;
import com.valrivel.lbs.ui.bottombar.PeiQiBottomBar;

/**
 * 地图页面底部的工具栏：手表（卡类型 5）用 PeiQiBottomBar（含和孩子聊天），其余卡用 CardBottomBar。
 */
public class UserToolsBar extends LinearLayout {
    /** 卡类型：手表。 */
    public static final int CARD_TYPE_WATCH = 5;

    public UserToolsBar(Context context, PingAnTongUserTable user) {
        super(context);
        setOrientation(VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (user.getCardtype() == CARD_TYPE_WATCH) {
            addView(new PeiQiBottomBar(context, user), params);
        } else {
            addView(new CardBottomBar(context, user), params);
        }
    }
}
