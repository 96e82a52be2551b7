/*
 * Reads four tab values for the homework page in one background pass and reloads them whenever
 * RefreshingLoader receives one of its broadcasts.
 */
package com.ralnodor.hdketang.loader;

import android.content.Context;

import com.ralnodor.hdketang.database.AppNewStateDao;
import com.ralnodor.hdketang.database.MessageDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 家长/学生作业页四个标签的新内容数：预习(16)、网上(18)、离线(9)作业的新状态与拓展(11)未读数
 */
public class PHWMainLoader extends RefreshingLoader<List<Long>> {

    public PHWMainLoader(Context context) {
        super(context);
    }

    @Override
    public List<Long> loadInBackground() {
        AppNewStateDao stateDao = new AppNewStateDao(getContext());
        List<Long> counts = new ArrayList<>();
        // The first three are int state codes widened to long so that all four fit one list, while
        // the fourth is a real unread count.
        counts.add((long) stateDao.getCodeByType(16));
        counts.add((long) stateDao.getCodeByType(18));
        counts.add((long) stateDao.getCodeByType(9));
        counts.add(new MessageDao().countUnreadByType(11));
        return counts;
    }
}
