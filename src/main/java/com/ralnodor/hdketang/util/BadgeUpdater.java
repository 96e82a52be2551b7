/*
 * Adds up several unread and new-item counts and pushes the total to the launcher icon badge.
 * Three counts come from AppNewStateDao by type, one from unread messages and one from unread
 * message themes. The long sum is narrowed to int for the badge call.
 */
package com.ralnodor.hdketang.util;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.database.AppNewStateDao;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.valrivel.common.shortcutBadger.ShortcutBadger;

/**
 * 桌面应用角标 数据
 */
public class BadgeUpdater {
    public static void updateBadgeCount() {

        long count = new AppNewStateDao(UxinApplication.getContext())
                .getCodeByType(9)
                +new AppNewStateDao(UxinApplication.getContext())
                .getCodeByType(18)
                +new MessageDao().countUnreadByType(11)+
                new AppNewStateDao(UxinApplication.getContext())
                        .getCodeByType(10)+
                new MessageThemeDao().countUnreadByType(Integer.valueOf(8))
                ;

        ShortcutBadger.applyCount(UxinApplication.getContext(), (int) count);
    }
}
