/*
 * Fetches themes for the ids in params from MessageQueryService, filtered by sourceType. save
 * stores them through MessageThemeDao and then rewrites their content in HwContentRepository. The
 * two-argument constructor leaves sourceType at 0, the same value ThemeDeleteTask queries with.
 */
package com.ralnodor.hdketang.sync;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.messagequery.MessageQueryService;
import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.entity.MessageTheme;

import java.util.List;

import org.json.JSONObject;

/**
 * 消息主题同步任务
 */
public class ThemeSyncTask extends BaseTask {

    /**
     * This field is a boxed Integer, so passing null to the three-argument constructor leaves it
     * null for the query.
     */
    private Integer sourceType = 0;

    public ThemeSyncTask(Context context, JSONObject params, Integer sourceType) {
        super(context, params);
        this.sourceType = sourceType;
    }

    public ThemeSyncTask(Context context, JSONObject params) {
        super(context, params);
    }

    private List<MessageTheme> themes;

    @Override
    public boolean load() throws VolleyError {
        themes = MessageQueryService.getHomeworkThemes(context, getIdParam(params), sourceType);
        return themes != null;
    }

    @Override
    public boolean save() {
        boolean result = false;
        try {
            if (themes != null) {
                final MessageThemeDao themeDao = new MessageThemeDao();
                final HwContentRepository contentDao = new HwContentRepository();
                // The result reflects the theme save. Content deletion and the later content save
                // change it only when they throw.
                result = themeDao.submitThemes(themes);
                // Content for each theme's message id is deleted before saveThemes runs on the
                // whole list. Themes with an empty or null message id skip the delete.
                for (MessageTheme theme : themes) {
                    final String messageId = theme.message_id;
                    if (!TextUtils.isEmpty(messageId)) {
                        contentDao.deleteContent(messageId);
                    }
                }
                HwContentRepository hwContentRepository = new HwContentRepository();
                hwContentRepository.saveThemes(themes);
            }
        } catch (Exception e) {
            // An exception makes the save report failure.
            result = false;
            e.printStackTrace();
        }
        return result;
    }

}
