/*
 * Fetches comments for the id given at construction through MessageQueryService and inserts them
 * with ThemeCommentDao. It implements TaskCallback directly rather than extending a base task.
 * save relies on load having stored a non-null list and otherwise returns false. onFinish and
 * onCancel do nothing.
 */
package com.ralnodor.hdketang.sync;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.messagequery.MessageQueryService;
import com.ralnodor.hdketang.database.ThemeCommentDao;
import com.ralnodor.hdketang.entity.ThemeComment;

import java.util.List;

public class ThemeCommentTask implements TaskCallback {
    private int classId;
    private List<ThemeComment> comments;
    private Context context;

    public ThemeCommentTask(Context context, int classId) {
        this.classId = classId;
        this.context = context;
    }

    @Override
    public boolean load() throws VolleyError {
        comments = MessageQueryService.getCommentsByMessageId(context, classId);
        return comments != null;
    }

    @Override
    public boolean save() {
        if (comments != null) {
            ThemeCommentDao themeCommentDao = new ThemeCommentDao();
            // The result is whatever insertComments reports. An empty fetched list is passed
            // through as well.
            return themeCommentDao.insertComments(comments);
        } else {
            return false;
        }

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onCancel() {

    }
}
