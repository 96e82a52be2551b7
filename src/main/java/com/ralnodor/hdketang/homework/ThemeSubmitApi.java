/*
 * Sends a user's submission for a theme through RequestManager without a context. submitTheme
 * sends the theme id, content and cost time with no parser. submitThemeWithLocal works out
 * parent_id and submitter_id from the current user's role and FriendDao links, reads the reply
 * with ThemeMarkParser, and attaches the caller's LocalProcessor before dispatch.
 */
package com.ralnodor.hdketang.homework;

import com.android.volley.Response;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.parser.ThemeMarkParser;
import com.ralnodor.hdketang.constant.ApiUrls;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.User;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.VCRequest;

public class ThemeSubmitApi extends BaseApi {

    /**
     * 提交主题状态
     */
    public static void submitTheme(MessageTheme theme, Response.Listener<MessageTheme> listener,
                                   Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(ApiUrls.URL_SUBMIT_THEME);
        // This variant takes message_id from theme.id, while submitThemeWithLocal uses
        // theme.message_id.
        api.addParams("message_id", theme.id);
        api.addParams("content", theme.getContent());
        api.addParams("cost_time", theme.cost_time);
        VCRequest<MessageTheme> request = new VCRequest<MessageTheme>(null, api, listener,
                errorListener, null) {
        };
        RequestManager.doRequest(request);
    }

    /**
     * 提交主题状态
     */
    public static void submitThemeWithLocal(MessageTheme theme,
                                            Response.Listener<MessageTheme> listener, Response.ErrorListener errorListener,
                                            LocalProcessor<MessageTheme> localProcessor) {
        VcomApi api = new VcomApi(ApiUrls.URL_SUBMIT_THEME_WITH_PARENT);
        api.addParams("message_id", theme.message_id);
        User currentUser = BaseApi.getCurrentUser();
        String currentId;
        // Parents use their own id. Others use the comma-separated ids FriendDao returns, of which
        // only the first is kept as parent_id: for example, "12,34" becomes "12".
        if (currentUser.isParent()) {
            currentId = currentUser.getUserId();
        } else {
            FriendDao friendDao = new FriendDao();
            currentId = friendDao.getChildIdsOfParents(UxinApplication.getContext(),
                    currentUser.getUserId());
        }
        String parentId = currentId;
        if (parentId.contains(",")) {
            parentId = parentId.substring(0, parentId.indexOf(","));
        }

        // submitter_id goes the other way: parents send their student ids, and everyone else sends
        // their own id.
        api.addParams("submitter_id", currentUser.isParent() ? new FriendDao().getStudentIds(
                UxinApplication.getContext(), currentUser) : currentUser.getUserId());
        api.addParams("parent_id", parentId);
        api.addParams("cost_time", theme.cost_time);
        api.addParams("content", theme.getContent());
        VCRequest<MessageTheme> request = new VCRequest<MessageTheme>(null, api, listener,
                errorListener, new ThemeMarkParser()) {
        };
        // The local processor has to be attached before doRequest hands the request off.
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
    }
}
