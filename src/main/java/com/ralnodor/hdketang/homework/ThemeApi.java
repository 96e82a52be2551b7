/*
 * Wraps the comment, like, theme-detail, class-circle share and message-template endpoints as
 * static calls that return results directly. Every call builds a VcomApi, wraps it in a SynRequest
 * with a fresh Volley RequestFuture, and returns getResult(), with failures thrown as VolleyError.
 * Some calls set a parser first. Sharing runs in two steps: buildShareTheme rewrites a theme's
 * text and attachment URLs, then shareToBjq posts it with the current user's identity. Template
 * checks share state through UserCache, where checkTemplateUpdate stores the version number that
 * requestTemplateVersion sends.
 */
package com.ralnodor.hdketang.homework;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.parser.TemplateContentListParser;
import com.ralnodor.hdketang.parser.ThemeCommentParser3;
import com.ralnodor.hdketang.parser.ThemeLikeParser;
import com.ralnodor.hdketang.constant.ApiUrls;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.BJQCodeMsg;
import com.ralnodor.hdketang.entity.BaseEntity;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.entity.TemplateVerionInfo;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.ThemeLike;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.ListUtils;
import com.ralnodor.hdketang.util.UserCache;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.SynRequest;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.LogUtil;

import java.util.List;

public class ThemeApi extends BaseApi {

    /**
     * Posts a type 2 entry to the shared comment endpoint, with relation_id and relation_user_id
     * taken from the comment. The parser is set before getResult so the reply is read by
     * ThemeCommentParser3.
     */
    public static ThemeComment addThemeComment(ThemeComment themeComment) throws VolleyError {
        VcomApi api = new VcomApi(ApiUrls.URL_ADD_COMMENT);
        api.addParams("message_id", themeComment.theme_id);
        api.addParams("content", themeComment.getRequestCotent());
        api.addParams("type", 2);
        api.addParams("relation_id", themeComment.relation_id);
        api.addParams("user_id", getCurrentUserId());
        api.addParams("relation_user_id", themeComment.relation_user_id);
        RequestFuture<ThemeComment> future = RequestFuture.newFuture();
        SynRequest<ThemeComment> request = new SynRequest<ThemeComment>(context, api, future) {
        };
        request.setParser(new ThemeCommentParser3());
        return request.getResult();
    }

    /**
     * Uses the same endpoint as addThemeComment but with type 1 and only the message id and user
     * id. The reply is read by ThemeLikeParser.
     */
    public static ThemeLike addThemeLike(ThemeLike themeLike) throws VolleyError {
        VcomApi api = new VcomApi(ApiUrls.URL_ADD_COMMENT);
        api.addParams("message_id", themeLike.theme_id);
        api.addParams("type", 1);
        api.addParams("user_id", getCurrentUserId());
        RequestFuture<ThemeLike> future = RequestFuture.newFuture();
        SynRequest<ThemeLike> request = new SynRequest<ThemeLike>(context, api, future) {
        };
        request.setParser(new ThemeLikeParser());
        return request.getResult();
    }

    /**
     * Makes the same request as getCommentInfo. Both delegate to getCommentDetail, which sends the
     * given id as comment_id.
     */
    public static BaseEntity getThemeDetail(String themeId) throws VolleyError {
        return getCommentDetail(themeId);
    }

    public static BaseEntity getCommentInfo(String themeId) throws VolleyError {
        return getCommentDetail(themeId);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BaseEntity getCommentDetail(String commentId) throws VolleyError {
        VcomApi api = new VcomApi(ApiUrls.URL_COMMENT_DETAIL);
        api.addParams("comment_id", commentId);
        api.addParams("user_id", getCurrentUserId());
        api.addParams("type", 1);
        RequestFuture<BaseEntity> future = RequestFuture.newFuture();
        SynRequest<BaseEntity> request = new SynRequest<BaseEntity>(context, api, future) {
        };
        return request.getResult();
    }

    /**
     * Both ByType getters pass type 2. The theme one calls URL_THEME_BY_TYPE and the message one
     * calls URL_MESSAGE_BY_TYPE, with the same parameter names.
     */
    public static BaseEntity getThemeDetailByType(String themeId) throws VolleyError {
        return requestThemeByType(themeId, 2);
    }

    public static BaseEntity getMessageDetailByType(String messageId) throws VolleyError {
        return requestMessageByType(messageId, 2);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BaseEntity requestThemeByType(String themeId, int type) throws VolleyError {
        VcomApi api = new VcomApi(ApiUrls.URL_THEME_BY_TYPE);
        api.addParams("message_id", themeId);
        api.addParams("type", type);
        RequestFuture<BaseEntity> future = RequestFuture.newFuture();
        SynRequest<BaseEntity> request = new SynRequest<BaseEntity>(context, api, future) {
        };
        return request.getResult();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BaseEntity requestMessageByType(String messageId, int type) throws VolleyError {
        VcomApi api = new VcomApi(ApiUrls.URL_MESSAGE_BY_TYPE);
        api.addParams("message_id", messageId);
        api.addParams("type", type);
        RequestFuture<BaseEntity> future = RequestFuture.newFuture();
        SynRequest<BaseEntity> request = new SynRequest<BaseEntity>(context, api, future) {
        };
        return request.getResult();
    }


    /**
     * Sends only message_id. getThemeStatus below has the same shape against URL_THEME_STATUS.
     */
    public static BaseEntity getThemeCount(String themeId) throws VolleyError {
        VcomApi api = new VcomApi(ApiUrls.URL_THEME_COUNT);
        api.addParams("message_id", themeId);
        RequestFuture<BaseEntity> future = RequestFuture.newFuture();
        SynRequest<BaseEntity> request = new SynRequest<BaseEntity>(context, api, future) {
        };
        return request.getResult();
    }

    public static BaseEntity getThemeStatus(String messageId) throws VolleyError {
        VcomApi api = new VcomApi(ApiUrls.URL_THEME_STATUS);
        api.addParams("message_id", messageId);
        RequestFuture<BaseEntity> future = RequestFuture.newFuture();
        SynRequest<BaseEntity> request = new SynRequest<BaseEntity>(context, api, future) {
        };
        return request.getResult();
    }

    /**
     * 作业圈分享作业
     */
    public static BJQCodeMsg shareThemeWithText(MessageTheme theme, String content)
            throws VolleyError {
        MessageTheme sendThem = buildShareTheme(theme, content);
        return shareToBjq(sendThem);
    }

    /**
     * Builds a new theme for sharing. Text, cost time, sender, select info and attachment list are
     * carried over, then the text is rebuilt and the attachment URLs get the image base URL.
     */
    private static MessageTheme buildShareTheme(MessageTheme theme, String content) {
        MessageTheme messageTheme = new MessageTheme();
        messageTheme.text = theme.text;
        messageTheme.cost_time = theme.cost_time;
        messageTheme.sender_id = theme.sender_id;
        messageTheme.setSelectInfo(theme.getSelect_info());
        messageTheme.setAttach_list(theme.getAttach_list());
        FriendDao friendDao = new FriendDao();
        String senderName = friendDao.getRealNameById(context, theme.sender_id);
        senderName = "[" + senderName + "]";
        // For a sender name A, original text T and content C, the result is #作业推荐#[A], then the
        // cost-time description, then T, then C.
        messageTheme.text = "#作业推荐#" + senderName + theme.getCostTimeDes()
                + messageTheme.text + content;
        List<AttachDescription> imageList = messageTheme.getAttach_list();
        // In a non-empty list, type "1001" attachments get the base URL on both source_url and
        // thumb_url, and type "1002" only on source_url. Other types are left as they are. A null
        // or empty list skips this block.
        if (imageList != null && imageList.size() > 0) {
            String baseUrl = getImageBaseUrl();
            for (AttachDescription attachDescription : imageList) {
                if ("1001".equals(attachDescription.type)) {
                    attachDescription.source_url = baseUrl
                            + attachDescription.source_url;
                    attachDescription.thumb_url = baseUrl
                            + attachDescription.thumb_url;
                } else if ("1002".equals(attachDescription.type)) {
                    attachDescription.source_url = baseUrl
                            + attachDescription.source_url;
                }
            }
            messageTheme.setAttach_list(imageList);
        }
        return messageTheme;
    }

    /**
     * 作业圈
     */
    public static BJQCodeMsg shareToBjq(MessageTheme theme) throws VolleyError {
        // The theme needs its select info set, because the class ids are built from it. The
        // register name, real name and school id come from the current user.
        VcomApi api = new VcomApi(getUrl(context, R.string.url_bjq_share));
        SelectInfo selectInfo = theme.getSelect_info();
        api.addParams("says.content", theme.text);
        api.addParams("classidList", selectInfo.buildClassIds());
        User user = getCurrentUser();
        api.addParams("username", user.getRegisterName());
        api.addParams("truename", user.getRealName());
        api.addParams("schoolId", user.getSchool_id());
        // The school name comes from the cached sign-on info; without it the parameter is left out.
        SSOAuthInfo authInfo = UserCache.loadAuthInfo();
        api.addParams("schoolName", authInfo == null ? null : authInfo.getSchoolName());
        List<AttachDescription> attachList = theme.getAttach_list();
        // imgUrls is sent only when the attachment list is not empty, as the JSON of the whole
        // list.
        if (ListUtils.isNotEmpty(attachList)) {
            String json = GsonUtil.toJson(attachList);
            api.addParams("imgUrls", json);
        }
        RequestFuture<BJQCodeMsg> future = RequestFuture.newFuture();
        SynRequest<BJQCodeMsg> request = new SynRequest<BJQCodeMsg>(context, api, future) {
        };
        return request.getResult();
    }

    public static List<TemplateContent> getTemplateContents(int type) throws VolleyError {
        VcomApi api = new VcomApi(getUrl(R.string.url_get_message_tpl_by_id));
        api.addParams("type_id", type);
        RequestFuture<List<TemplateContent>> future = RequestFuture.newFuture();
        // Unlike the other calls here, the list parser is passed to the SynRequest constructor
        // rather than through setParser.
        SynRequest<List<TemplateContent>> request = new SynRequest<List<TemplateContent>>(context,
                api, future, new TemplateContentListParser()) {
        };
        return request.getResult();
    }

    /**
     * 检查模板是否更新
     *
     * @return true:已经最新；false:需要更新
     * @throws VolleyError
     */
    public static boolean checkTemplateUpdate() throws VolleyError {
        TemplateVerionInfo versionInfo = requestTemplateVersion();
        boolean isUpdate = versionInfo.isSuccess();
        if (isUpdate) {
            LogUtil.d("检查到网络模板数据没有更新,已是最新数据");
        } else {
            UserCache.setTplVersion(versionInfo.version_no);
            LogUtil.d("检查到网络模板数据有更新，本地数据需要更新");
        }
        return isUpdate;
    }

    private static TemplateVerionInfo requestTemplateVersion() throws VolleyError {
        VcomApi api = new VcomApi(getUrl(R.string.url_get_tpl_version));
        // Sends the template number last stored by checkTemplateUpdate.
        api.addParams("message_tpl_no", UserCache.getTplVersion());
        RequestFuture<TemplateVerionInfo> future = RequestFuture.newFuture();
        SynRequest<TemplateVerionInfo> request = new SynRequest<TemplateVerionInfo>(context, api,
                future) {
        };
        return request.getResult();
    }
}
