/*
 * Static helpers that build VcomApi requests for message statistics, comments, sending and marking
 * messages read. The methods that return a value build a SynRequest around a Volley RequestFuture
 * and return its getResult, throwing VolleyError on failure; sendMessage and markMessageRead
 * instead queue a VCRequest through RequestManager and report through the given listeners. User
 * and school ids come from getUserId and getSchoolId of BaseApi.
 */
package com.ralnodor.hdketang.request.message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.constant.ApiUrls;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.BaseEntity;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.NoticeReadedInfo;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.parser.CodeMessageParser;
import com.ralnodor.hdketang.parser.HwContentStatusParser;
import com.ralnodor.hdketang.parser.MessageThemeParser2;
import com.ralnodor.hdketang.parser.NoticeReadedInfoParser;
import com.ralnodor.hdketang.parser.ThemeCommentParser3;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.SynRequest;
import com.valrivel.common.http.request.VCRequest;

public class MessageApi extends BaseApi {
    /**
     * The ids string is sent unchanged as "message_ids"; unlike the neighbouring calls, the
     * application context and parser are passed through the constructor rather than set
     * afterwards.
     */
    public static HWContentStatus getContentStatus(String ids) throws VolleyError {
        VcomApi api = new VcomApi(ApiUrls.statisticalNumsUrl);
        api.addParams("message_ids", ids);
        RequestFuture<HWContentStatus> future = RequestFuture.newFuture();
        SynRequest<HWContentStatus> request = new SynRequest<HWContentStatus>(UxinApplication.getContext(), api, future, new HwContentStatusParser()) {
        };
        return request.getResult();
    }

    public static NoticeReadedInfo getReadedInfo(String ids, boolean isSender) throws VolleyError {
        VcomApi api = new VcomApi(ApiUrls.statisticalInfosUrl);
        api.addParams("message_ids", ids);
        // The user id is sent only in the sender case; otherwise the request carries just the
        // message ids.
        if (isSender) {
            api.addParams("user_id", getUserId());
        }
        RequestFuture<NoticeReadedInfo> future = RequestFuture.newFuture();
        SynRequest<NoticeReadedInfo> request = new SynRequest<NoticeReadedInfo>(context, api, future) {
        };
        request.setParser(new NoticeReadedInfoParser());
        return request.getResult();
    }

    public static ThemeComment sendComment(ThemeComment comment) throws VolleyError {
        VcomApi api = new VcomApi(ApiUrls.commentUrl);
        api.addParams("message_id", comment.theme_id);
        api.addParams("content", comment.getRequestCotent());
        // type is fixed at 3, one of the two values HomeworkDetailParser sorts into the comment
        // list.
        api.addParams("type", 3);
        api.addParams("relation_id", comment.relation_id);
        api.addParams("user_id", getUserId());
        api.addParams("relation_user_id", comment.relation_user_id);
        RequestFuture<ThemeComment> future = RequestFuture.newFuture();
        SynRequest<ThemeComment> request = new SynRequest<ThemeComment>(context, api, future) {
        };
        // The reply is parsed by ThemeCommentParser3, the same parser HomeworkDetailParser uses
        // for type 2 and 3 entries.
        request.setParser(new ThemeCommentParser3());
        return request.getResult();
    }

    public static void sendMessage(MessageTheme entity, Response.Listener<MessageTheme> sendSuc, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getUrl(R.string.url_send_for_unxin));
        // Timeout raised to 25 seconds, given in milliseconds.
        api.time_out = 25 * 1000;
        api.addParams("sender_id", getUserId());
        api.addParams("school_id", getSchoolId());
        /**
         * select是选中的学生id，根据这些id和数据库查询其父母id，最终拼成一个字符串作为接收者ids传给服务器
         */
        String select = entity.getSelect_info().buildUserIds();
        FriendDao friendDao = new FriendDao();
        /**
         * 根据学生id查询其父母id (getChildIdsOfParents gives the parents of the given pupils)
         */
        String parentId = friendDao.getChildIdsOfParents(context, select);
        FriendDao friendDao1 = new FriendDao();
        // Selected ids and the looked-up ids are joined with a comma before resolving receivers,
        // e.g. select "1,2" and parentId "3" give "1,2,3"; an empty parentId leaves a trailing
        // comma in what getReceiverIds receives.
        String idStr = friendDao1.getReceiverIds(context, select + "," + parentId);

        api.addParams("receiver_user_ids", idStr);
        // Receivers go out only as user ids; group ids are sent empty, with receiver_type "1" and
        // message_type 10 fixed.
        api.addParams("receiver_group_ids", "");
        api.addParams("receiver_type", "1");
        api.addParams("message_type", 10);
        api.addParams("text", entity.getContent());

        // The request is queued rather than awaited; the MessageTheme produced by
        // MessageThemeParser2 reaches sendSuc, failures reach errorListener.
        RequestManager.doRequest(new VCRequest<MessageTheme>(context, api, sendSuc, errorListener, new MessageThemeParser2()) {
        }, context);
    }

    public static void markMessageRead(MessageTheme entity, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener, LocalProcessor<CodeMessage> localProccessor) {
        VcomApi api = new VcomApi(getUrl(R.string.url_post_static));
        // The key is sent as "reciver_id"; is_read is the int 1 while is_receive is the string
        // "1", and message_source is fixed at 2.
        api.addParams("reciver_id", getUserId());
        api.addParams("message_id", entity.id);
        api.addParams("message_source", 2);
        api.addParams("is_read", 1);
        api.addParams("is_receive", "1");
        VCRequest<CodeMessage> request = new VCRequest<CodeMessage>(context, api, listener, errorListener, new CodeMessageParser());
        // The local processor is attached before the request is queued, so it is in place when the
        // response arrives.
        request.setLocalProccessor(localProccessor);
        RequestManager.doRequest(request, context);
    }

    public static BaseEntity deleteComment(String id) throws VolleyError {
        VcomApi api = new VcomApi(ApiUrls.deleteCommentUrl);
        api.addParams("comment_id", id);
        // type is fixed at 2 for deletion, and unlike the other synchronous calls no parser is
        // given to the SynRequest.
        api.addParams("type", 2);
        api.addParams("user_id", getUserId());
        RequestFuture<BaseEntity> future = RequestFuture.newFuture();

        SynRequest<BaseEntity> request = new SynRequest<BaseEntity>(context, api, future) {
        };
        return request.getResult();
    }
}
