/*
 * Only narrows the constructor to an ArrayList; all row building and binding is inherited from
 * MessageListAdapter.
 */
package com.valrivel.lbs.ui.adapter;

import android.content.Context;

import com.valrivel.lbs.datafactory.table.SettingResultTable;

import java.util.ArrayList;

/**
 * 推送历史列表：与消息提醒同样的行（消息文字与时间），数据来自同一张设置结果表。
 */
public class PushHistoryAdapter extends MessageListAdapter {

    public PushHistoryAdapter(Context context, ArrayList<SettingResultTable> history) {
        super(context, history);
    }
}
