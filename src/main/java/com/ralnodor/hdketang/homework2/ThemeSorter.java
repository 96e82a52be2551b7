/*
 * Persists one page of themes. The caller's list is reordered newest first in place and stored
 * through MessageThemeDao, and each theme's comments replace what was stored for that theme; for
 * kind 1 its likes are replaced too. For kind 2, the stored history of every message type present
 * in the page is trimmed afterwards. The three-argument sort also returns a copy in the requested
 * order, and remove deletes a single theme.
 */
package com.ralnodor.hdketang.homework2;

import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.database.ThemeCommentDao;
import com.ralnodor.hdketang.database.ThemeLikeDao;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.ThemeLike;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 主题入库：把服务器返回的一页主题按时间排好序后写入 message_theme（及其评论、点赞），
 * 供 MessageThemeDao 的分页查询读回。
 * kind 1：作业圈（主题连同评论和点赞一起保存）；kind 2：通知等消息列表（保存主题和评论，
 * 然后按类型裁剪超过保留份数的历史记录）。
 */
public class ThemeSorter {
    /** sort(list, kind, order) 的 order：1 由旧到新，2 由新到旧 */
    public static final int ORDER_OLDEST_FIRST = 1;
    public static final int ORDER_NEWEST_FIRST = 2;

    private final MessageThemeDao themeDao = new MessageThemeDao();

    /**
     * 排序并保存主题。
     */
    public void sort(List<MessageTheme> themes, int kind) {
        if (themes == null || themes.isEmpty()) {
            return;
        }
        // Sorting here changes the order of the caller's list before it is stored.
        orderByTime(themes, ORDER_NEWEST_FIRST);
        themeDao.submitThemes(themes);
        ThemeCommentDao commentDao = new ThemeCommentDao();
        ThemeLikeDao likeDao = new ThemeLikeDao();
        for (MessageTheme theme : themes) {
            // A theme that arrives with no comments keeps its stored comments. Only a non-empty
            // list replaces them, and the old ones are deleted first so the stored set becomes
            // exactly this list.
            if (theme.commentList != null && !theme.commentList.isEmpty()) {
                List<ThemeComment> comments = theme.commentList;
                commentDao.deleteByTheme(theme.id);
                commentDao.insertComments(comments);
            }
            if (kind == 1 && theme.likeList != null && !theme.likeList.isEmpty()) {
                List<ThemeLike> likes = theme.likeList;
                likeDao.deleteLikesByTheme(theme.id);
                likeDao.insertLikes(likes);
            }
        }
        if (kind == 2) {
            // Distinct types are kept in first-seen order, so themes of types 3, 3 and 5 call
            // trimIfExceeded for 3 and then for 5.
            List<Integer> types = new ArrayList<>();
            for (MessageTheme theme : themes) {
                if (!types.contains(theme.message_type)) {
                    types.add(theme.message_type);
                }
            }
            for (Integer type : types) {
                themeDao.trimIfExceeded(type);
            }
        }
    }

    /**
     * 排序并保存主题，返回按 order 排好的同一批主题（不再从数据库读回）。
     */
    public List<MessageTheme> sort(List<MessageTheme> themes, int kind, int order) {
        // A null list yields an empty list. After the call the caller's list stays newest first,
        // and only the returned copy follows order.
        if (themes == null) {
            return new ArrayList<>();
        }
        sort(themes, kind);
        List<MessageTheme> result = new ArrayList<>(themes);
        orderByTime(result, order);
        return result;
    }

    /**
     * 从本地删除一条主题。keepRelated 为 false 时一并删除它的评论和点赞。
     */
    public void remove(String themeId, boolean keepRelated) {
        if (themeId == null || themeId.length() == 0) {
            return;
        }
        // deleteThemeById removes the theme with its comments and likes.
        if (keepRelated) {
            // Comments and likes are read before the delete and inserted again afterwards, so with
            // keepRelated only the theme row is gone.
            List<ThemeComment> comments = new ThemeCommentDao().queryByTheme(themeId);
            List<ThemeLike> likes = new ThemeLikeDao().listLikesWithName(themeId);
            themeDao.deleteThemeById(themeId);
            if (comments != null && !comments.isEmpty()) {
                new ThemeCommentDao().insertComments(comments);
            }
            if (likes != null && !likes.isEmpty()) {
                new ThemeLikeDao().insertLikes(likes);
            }
        } else {
            themeDao.deleteThemeById(themeId);
        }
    }

    private static void orderByTime(List<MessageTheme> themes, final int order) {
        Collections.sort(themes, new Comparator<MessageTheme>() {
            @Override
            public int compare(MessageTheme a, MessageTheme b) {
                String ta = a == null || a.create_at == null ? "" : a.create_at;
                String tb = b == null || b.create_at == null ? "" : b.create_at;
                // Any order other than ORDER_OLDEST_FIRST, such as 0, sorts newest first. Missing
                // times compare as empty strings, which puts them first when sorting oldest first
                // and last otherwise.
                return order == ORDER_OLDEST_FIRST ? ta.compareTo(tb) : tb.compareTo(ta);
            }
        });
    }
}
