/*
 * Wraps the homework and notice endpoints as static calls. Each call builds a VcomApi with
 * parameters taken from the current user, the BaseApi context and the given entity.
 * getHomeworkStatus returns its result through a SynRequest built on a Volley RequestFuture. Most
 * other calls hand a VCRequest or GsonRequest to RequestManager, and the result reaches the
 * caller's listener or errorListener. The two reminder senders get their text from the private
 * builders below and nest a serialized JSON map inside a second JSON map as the message content.
 */
package com.ralnodor.hdketang.homework;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.parser.OnlineHomeworkParser;
import com.ralnodor.hdketang.parser.HomeworkPreviewParser;
import com.ralnodor.hdketang.parser.TeacherMessageParser;
import com.ralnodor.hdketang.parser.ResourcesFromPCParser;
import com.ralnodor.hdketang.parser.CourseChapterContentParser;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.constant.ApiUrls;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.CourseChapterContent;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.entity.HWOnlineNewContent;
import com.ralnodor.hdketang.entity.HWPreviewContent;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.ResourcesFromPC;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.entity.UnReadInfo;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.CourseSubjects;
import com.ralnodor.hdketang.api.upload.FileUploadApi;
import com.ralnodor.hdketang.api.transfer.MessageSender;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.GsonRequest;
import com.valrivel.common.http.request.SynRequest;
import com.valrivel.common.http.request.VCRequest;
import com.valrivel.common.utils.DateUtil;
import com.valrivel.common.utils.GsonUtil;

import java.io.File;
import java.util.Map;

public class HomeworkApi extends BaseApi {

    /**
     * Returns the HWContentStatus parsed by a SynRequest built around a Volley RequestFuture, and
     * reports failure as VolleyError. messageId is sent unchanged as message_ids. Whether user_id
     * is sent, and its value, depends on the role of the user read from the database.
     */
    public static HWContentStatus getHomeworkStatus(String messageId) throws VolleyError {
        VcomApi api = new VcomApi(ApiUrls.URL_HOMEWORK_STATUS);
        api.addParams("message_ids", messageId);
        User user = UserDbUtil.getCurrentUser(UxinApplication.getContext());
        // Teachers send no user_id. Parents send the ids FriendDao returns for their children, or
        // their own id when that string is null or empty, since TextUtils.isEmpty covers both.
        // Every other role sends its own id.
        if (!user.isTeacher()) {
            if (user.isParent()) {
                FriendDao friendDao = new FriendDao();
                String ids = friendDao.getParentIdsOfChildren(UxinApplication.getContext(),
                        user.getUserId());
                if (!TextUtils.isEmpty(ids)) {
                    api.addParams("user_id", ids);
                } else {
                    api.addParams("user_id", user.getUserId());
                }
            } else {
                api.addParams("user_id", user.getUserId());
            }
        }
        RequestFuture<HWContentStatus> future = RequestFuture.newFuture();
        SynRequest<HWContentStatus> request = new SynRequest<HWContentStatus>(
                UxinApplication.getContext(), api, future) {
        };
        return request.getResult();
    }

    /**
     * 构建未提交作业消息内容
     */
    private static String buildUnsubmittedText(HWContent hwContent) {
        // Starts empty, so any exception caught below makes the method return an empty string
        // instead of null.
        String content = "";
        try {
            // create_at must match yyyy-MM-dd HH:mm:ss. It is reformatted to a year-month-day form
            // with Chinese unit characters, and a parse failure falls into the catch.
            String date = DateUtil.convert(hwContent.create_at, "yyyy-MM-dd HH:mm:ss",
                    "yyyy年MM月dd日");
            String subject = CourseSubjects.getSubjectName(hwContent.subject);
            User user = BaseApi.getCurrentUser();
            String sendname = user.getRealName();
            // The three %s slots are filled in order with the reformatted date, the subject name
            // looked up from the subject code, and the current user's real name.
            content = "您好，您有%s的%s作业尚未提交,请及时提交,%s老师";
            content = String.format(content, date, subject, sendname);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 构建查看通知的消息内容
     */
    private static String buildUnreadNoticeText(MessageTheme theme) {
        String content = "";
        try {
            User user = BaseApi.getCurrentUser();
            String sendname = user.getRealName();
            content = "您好，您有一个通知未读,请及时阅读,%s老师";
            // The single %s slot takes the current user's real name. An exception leaves the
            // content empty.
            content = String.format(content, sendname);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 获取通知列表
     */
    public static void loadNotices(Context context, int pageNum, int message_type, int type,
                                   Response.Listener<ResourcesFromPC> listener, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getUrl(R.string.url_get_tzts));
        api.addParams("user_id", getCurrentUserId());
        // pageNum is sent as page_size, not as a page index.
        api.addParams("page_size", pageNum);
        api.addParams("message_type", message_type);
        api.addParams("type", type);
        VCRequest<ResourcesFromPC> request = new VCRequest<ResourcesFromPC>(context, api, listener,
                errorListener, new ResourcesFromPCParser());
        RequestManager.doRequest(request, context);
    }

    /**
     * 获取当前用户的在线作业
     */
    public static void loadOnlineHomework(Context context,
                                          Response.Listener<HWOnlineNewContent> listener, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getOnlineUrl(R.string.url_get_online_hw));
        api.addParams("username", BaseApi.getCurrentUser().getRegisterName());
        // Always asks for the first ten items: start 0, limit 10.
        api.addParams("start", 0);
        api.addParams("limit", 10);
        VCRequest<HWOnlineNewContent> request = new VCRequest<HWOnlineNewContent>(context, api,
                listener, errorListener, new OnlineHomeworkParser());
        RequestManager.doRequest(request, context);
    }

    /**
     * 上传指定图片，并返回上传后的url地址
     */
    private static void uploadPictureTo(Context context, String pictureFileName,
                                        Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Any exception while preparing the upload is passed to errorListener wrapped in a
        // VolleyError, so callers get one failure path. One example is the NullPointerException
        // that new File throws for a null name.
        try {
            File file = new File(pictureFileName);
            Map<String, File> files = new ArrayMap<>();
            // The single file goes under the form key picture. The null second argument is passed
            // to FileUploadApi as given.
            files.put("picture", file);
            FileUploadApi.uploadFile(context, null, files, listener, errorListener);
        } catch (Exception e) {
            e.printStackTrace();
            errorListener.onErrorResponse(new VolleyError(e));
        }
    }

    /**
     * Sends the homework text to the users in the content's select info. The request uses the
     * BaseApi context and TeacherMessageParser, and the reply is parsed into an HWContent for the
     * listener.
     */
    public static void sendHomework(HWContent hwContent, Response.Listener<HWContent> listener,
                                    Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getUrl(R.string.url_send_homework));
        // 是否是自定义短信
        if (PrefUtil.getBoolean(context, getCurrentUser().getUserId() + "individuation_sms", false)) {
            api.addParams("is_individuation", 1);
        } else {
            api.addParams("is_individuation", 0);
        }
        api.addParams("sender_id", getCurrentUserId());
        api.addParams("school_id", getSchoolId());
        // Receivers come only from the select info's user ids. The group id list is sent empty and
        // receiver_type is fixed at "1".
        api.addParams("receiver_user_ids", hwContent.getSelect_info().buildUserIds());
        api.addParams("receiver_group_ids", "");
        api.addParams("receiver_type", "1");
        api.addParams("message_type", hwContent.message_type);
        api.addParams("text", hwContent.getContent());
        api.addParams("subject", hwContent.subject);
        VCRequest<HWContent> request = new VCRequest<HWContent>(context, api, listener,
                errorListener, new TeacherMessageParser()) {
        };
        RequestManager.doRequest(request);
    }

    /**
     * 老师发送通知未读提醒
     */
    public static void sendThemeNotice(MessageTheme messageTheme,
                                       Response.Listener<Message> listener, Response.ErrorListener errorListener) {
        // The content and both maps use the title MessageTypeHelper gives for type 6.
        String content = buildUnreadNoticeText(messageTheme);
        Message message = new Message();
        Map<String, Object> details = new ArrayMap<>();
        details.put("subject", MessageTypeHelper.getMessageTitle(6));
        details.put("content", content);
        details.put("sub_type", messageTheme.message_type);
        details.put("title", MessageTypeHelper.getMessageTitle(6));
        details.put("remindid", messageTheme.id);

        // A second map with the same content, title and remindid plus empty feedback_type and
        // subject. It is serialized and stored under json_text, so the final text is JSON that
        // holds another JSON document as a string.
        Map<String, Object> jstons = new ArrayMap<>();
        jstons.put("title", MessageTypeHelper.getMessageTitle(6));
        jstons.put("remindid", messageTheme.id);
        jstons.put("feedback_type", "");
        jstons.put("content", content);
        jstons.put("url", "[]");
        jstons.put("sub_type", messageTheme.message_type);
        jstons.put("subject", "");

        // json_text has to be added before details is serialized two lines below, or
        // message.content would lack it.
        details.put("json_text", GsonUtil.toJson(jstons));
        // Only message_id and content of this Message are read, as request parameters. The object
        // itself is not sent.
        message.message_id = messageTheme.id;
        message.content = GsonUtil.toJson(details);
        VcomApi api = new VcomApi(ApiUrls.URL_REMIND_UNREAD);
        // Overrides the timeout of this one request to 25000.
        api.time_out = 25000;
        api.addParams("message_id", message.message_id);
        api.addParams("sender_id", getCurrentUserId());
        api.addParams("text", message.content);
        GsonRequest<Message> request = new GsonRequest<Message>(context, api,
                listener, errorListener) {
        };
        RequestManager.doRequest(request, context);
    }

    /**
     * 加载不阅读信息列表
     */
    public static void loadUnReadInfo(String themeId, int offset, int pageNum,
                                      Response.Listener<UnReadInfo> listener, Response.ErrorListener errorListener) {
        // offset is sent as start and pageNum as page_size. GsonRequest maps the reply onto
        // UnReadInfo without a custom parser.
        VcomApi api = new VcomApi(ApiUrls.URL_UNREAD_INFO);
        api.addParams("message_id", themeId);
        api.addParams("start", offset);
        api.addParams("page_size", pageNum);
        GsonRequest<UnReadInfo> request = new GsonRequest<UnReadInfo>(context,
                api, listener, errorListener) {
        };
        RequestManager.doRequest(request, context);
    }

    /**
     * 在线作业预览
     */
    public static void loadHomeworkPreview(String ut, Context context,
                                           Response.Listener<HWPreviewContent> listener, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getPreviewUrl(R.string.url_get_preview_hw));
        // ut is the only parameter and is passed through unchanged.
        api.addParams("ut", ut);
        VCRequest<HWPreviewContent> request = new VCRequest<HWPreviewContent>(context, api, listener,
                errorListener, new HomeworkPreviewParser());
        RequestManager.doRequest(request, context);
    }

    /**
     * 上传指定的图片，并获得上传后的图片地址
     */
    public static void uploadPictureFile(String localFile, Response.Listener<String> listener,
                                         Response.ErrorListener errorListener) {
        // Uses the BaseApi context field instead of a caller-supplied one.
        uploadPictureTo(context, localFile, listener, errorListener);
    }

    /**
     * 获取当前用户的课程信息
     */
    public static void loadCourseChapter(Context context,
                                         Response.Listener<CourseChapterContent> listener, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getOnlineUrl(R.string.url_get_corse_info));
        // Reads the user from the database through the given context, whereas loadOnlineHomework
        // uses BaseApi.getCurrentUser.
        User user = UserDbUtil.getCurrentUser(context);
        api.addParams("username", user.getRegisterName());
        VCRequest<CourseChapterContent> request = new VCRequest<CourseChapterContent>(context, api,
                listener, errorListener, new CourseChapterContentParser());
        RequestManager.doRequest(request, context);
    }

    /**
     * Reminds the parents who have not submitted hwContent. The payload has the same shape as
     * sendThemeNotice's, but sub_type is fixed at 9 and remindid comes from message_id. Delivery
     * goes through MessageSender with a Message carrying receivers and flags, not a direct
     * request.
     */
    public static void sendUnsubmittedReminder(HWContent hwContent,
                                               Response.Listener<Message> listener, Response.ErrorListener errorListener) {
        String content = buildUnsubmittedText(hwContent);
        Message message = new Message();
        Map<String, Object> details = new ArrayMap<>();
        details.put("subject", MessageTypeHelper.getMessageTitle(6));
        details.put("content", content);
        details.put("sub_type", 9);
        details.put("title", MessageTypeHelper.getMessageTitle(6));
        details.put("remindid", hwContent.message_id);

        Map<String, Object> jstons = new ArrayMap<>();
        jstons.put("title", MessageTypeHelper.getMessageTitle(6));
        jstons.put("remindid", hwContent.message_id);
        jstons.put("feedback_type", "");
        jstons.put("content", content);
        jstons.put("url", "[]");
        jstons.put("sub_type", 9);
        jstons.put("subject", "");

        details.put("json_text", GsonUtil.toJson(jstons));
        message.content = GsonUtil.toJson(details);
        SelectInfo selectInfo = new SelectInfo();
        // user_set must be filled before select_info is serialized and before the receiver type is
        // read from selectInfo.
        selectInfo.user_set = hwContent.getNoSubmitParentList();
        message.select_info = GsonUtil.toJson(selectInfo);
        // Fixed values: message_type 6, is_come 0, is_read 1.
        message.message_type = 6;
        message.receiver_type = selectInfo.getReceiveType();
        message.is_come = 0;
        message.is_read = 1;
        // The true flag and the trailing null go to MessageSender as given. The outcome reaches
        // listener or errorListener.
        MessageSender.sendMessage(UxinApplication.getContext(), true, message, listener,
                errorListener, null);
    }
}
