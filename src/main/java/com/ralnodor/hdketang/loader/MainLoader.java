/*
 * Builds the three badge counts for the main tabs in one background pass and reloads them through
 * RefreshingLoader's broadcasts.
 */
package com.ralnodor.hdketang.loader;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.AppItemState;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页底部标签的角标数，顺序固定为三项：未读会话消息数、有更新的教学应用数、好友申请数
 * （好友申请不在本地保存，恒为 0）。
 */
public class MainLoader extends RefreshingLoader<List<Long>> {

    public MainLoader(Context context) {
        super(context);
    }

    @Override
    public List<Long> loadInBackground() {
        List<Long> counts = new ArrayList<>();
        counts.add(new MessageDao().countUnread());
        counts.add(countUpdatedApps());
        counts.add(0L);
        return counts;
    }

    /**
     * Teaching apps whose state code is 1 (updated, not opened yet).
     */
    private long countUpdatedApps() {
        // Any database error yields 0, so a failed count shows as zero rather than aborting the
        // whole load.
        try {
            QueryBuilder<AppItemState, ?> builder = AppDatabase.getInstance(getContext()).getQueryBuilder(AppItemState.class);
            // countOf counts the matching AppItemState rows without loading them.
            builder.where().eq("code", 1);
            return builder.countOf();
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }
}
