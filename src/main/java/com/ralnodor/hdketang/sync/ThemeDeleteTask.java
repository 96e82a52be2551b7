/*
 * Fetches themes for the ids in params with source type 0. save then resets the read status of
 * their messages and resubmits the themes through MessageThemeDao. If load produced no list, save
 * does nothing and still returns true.
 */
package com.ralnodor.hdketang.sync;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.messagequery.MessageQueryService;
import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.entity.MessageTheme;

import java.util.List;

import org.json.JSONObject;

public class ThemeDeleteTask extends BaseTask {

    public ThemeDeleteTask(Context context, JSONObject params) {
        super(context, params);
    }

    private void removeLocalThemes() {
        // Builds an array parallel to themes from each theme's message_id. Null ids are placed
        // into the batch update as they are. This reset runs before submitThemes.
        final String[] messageIds = new String[themes.size()];
        for (int i = 0; i < themes.size(); i++) {
            final MessageTheme theme = themes.get(i);
            messageIds[i] = theme.message_id;
        }
        HwContentRepository hwContentRepository2 = new HwContentRepository();
        hwContentRepository2.updateReadStatusBatch(messageIds, 0);
    }

    private List<MessageTheme> themes;

    @Override
    public boolean load() throws VolleyError {
        themes = MessageQueryService.getHomeworkThemes(context, getIdParam(params), 0);
        return themes != null;
    }

    @Override
    public boolean save() {
        try {
            if (themes != null) {
                    removeLocalThemes();
                MessageThemeDao messageThemeDao = new MessageThemeDao();
                    messageThemeDao.submitThemes(themes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Returns true unless saving threw.
        return true;
    }

}
