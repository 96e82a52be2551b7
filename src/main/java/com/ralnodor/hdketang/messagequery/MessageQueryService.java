/*
 * Builds and runs the message-related server queries: message lists, comments, homework themes and
 * details, leave statuses, chat summaries and send records. Most methods create a VcomApi for a
 * URL held in a string resource, add request parameters, and pass it with a matching parser to
 * SynRequest, whose getResult returns the parsed object directly or throws VolleyError. Several
 * queries send a sync timestamp read from the current user held by BaseApi. The two save methods
 * work on the local database instead: they fetch and insert a friend or group only when it is not
 * already stored, and swallow any exception.
 */
package com.ralnodor.hdketang.messagequery;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.parser.CommentListParser;
import com.ralnodor.hdketang.parser.HomeworkDetailParser;
import com.ralnodor.hdketang.parser.LeaveStatusListParser;
import com.ralnodor.hdketang.parser.MessageGroupInfoParser;
import com.ralnodor.hdketang.parser.MessageListParser;
import com.ralnodor.hdketang.parser.MessageThemeListParser;
import com.ralnodor.hdketang.parser.ThemeCommentParser2;
import com.ralnodor.hdketang.parser.ThemeMarkParser;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.GroupDao;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.HomeWorkDetail;
import com.ralnodor.hdketang.entity.LeaveStatus;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageGroupInfo;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.api.ApiFacade;
import com.ralnodor.hdketang.util.ApiClient;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.DeviceUtil;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.SynRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageQueryService extends BaseApi {


    /**
     * 获取消息列表
     *
     * @param messageType
     * @param pullType
     * @param isSend
     *@param isFollowed  @return
     * @throws VolleyError
     */
    public static List<Message> getHwNtList(Context context, int messageType, String msgIds,
                                            int pageSize, int pullType, int isFollowed, int isSend, LocalProcessor<List<Message>> localProcessor) throws VolleyError {
        // msgIds is sent under start_time, and only when it is non-empty. pull_type is sent only
        // when it is positive, so 0 leaves it out of the request. isFollowed travels as type.
        VcomApi api = new VcomApi(getUrl(R.string.url_get_hw_nt_list));
        api.addParams("user_id", getUserId());
        api.addParams("message_type", messageType);
        if (!TextUtils.isEmpty(msgIds)) {
            api.addParams("start_time", msgIds);
        }
        api.addParams("page_size", pageSize);
        if(pullType > 0)
            api.addParams("pull_type", pullType);

        api.addParams("type", isFollowed);
        api.addParams("is_send", isSend);

        SynRequest<List<Message>> request = SynRequest.instance(context, api, new MessageListParser());
        // The caller's local processor is attached before getResult runs the request, so it is in
        // place when the response is handled.
        request.setLocalProccessor(localProcessor);

        return request.getResult();
    }

    /**
     * 查询作业/通知/反馈的评论
     *
     * @param messageId
     * @return
     * @throws VolleyError
     */
    public static List<ThemeComment> getThemeComments(Context context, String messageId) throws VolleyError {
        VcomApi api = new VcomApi(getUrl(R.string.url_push_queryReply));
        api.addParams("message_id", messageId);

        // A single-parameter query; CommentListParser turns the reply into the list of comments
        // for that message.
        return SynRequest.instance(context, api, new CommentListParser()).getResult();

    }

    public static MessageGroupInfo getPublishMessageInfo(Context context, int messageType) throws VolleyError {


        VcomApi api = new VcomApi(getUrl(R.string.url_push_publish_msg));
        // The request carries only the current user's public message sync timestamp and the user
        // id. The reply is decoded by the same MessageGroupInfoParser used for the group chat,
        // single chat and send record queries.
        api.addParams("public_message_sync_at"  , getCurrentUser().getPublic_message_sync_at());
        api.addParams("user_id"    , getUserId());

        return SynRequest.instance(context, api, new MessageGroupInfoParser()).getResult();

    }


    /**
     * This shares its URL with getHomeworkTheme but sends message_ids plus type and parses a list.
     * getHomeworkTheme sends a single message_id and uses ThemeMarkParser to return one theme.
     */
    public static List<MessageTheme> getHomeworkThemes(Context context, String msgIds, Integer type) throws VolleyError {
        VcomApi api = new VcomApi(getUrl(R.string.url_push_queryHomework));

        api.addParams("message_ids", msgIds);
        api.addParams("type", type);

        return SynRequest.instance(context, api, new MessageThemeListParser()).getResult();
    }

    public static MessageTheme getHomeworkTheme(Context context,int messageId) throws VolleyError {
        VcomApi api = new VcomApi(getUrl(R.string.url_push_queryHomework));

        api.addParams("message_id", messageId);

        return SynRequest.instance(context, api, new ThemeMarkParser()).getResult();
    }

    /**
     * The network fetch happens only when FriendDao has no friend with this id, so repeated calls
     * for a stored friend cost one local lookup. A null result from ApiFacade inserts nothing. Any
     * exception, including one from the network call, is printed and swallowed, so the caller
     * cannot tell whether the friend was saved.
     */
    public static void saveFriend(Context context, String friendId) {
        try {
            FriendDao dao = new FriendDao();
            if(dao.getFriendById(context, friendId) == null){
                Friend friend = ApiFacade.getInstance(context).fetchFriendRequest(
                        UserDbUtil.getCurrentUser(context).getRegisterName(),
                        UserDbUtil.getCurrentUser(context).getPassword(),
                        DeviceUtil.getDeviceId(context), friendId);
                if(friend != null)
                    new FriendDao().insertFriend(context, friend);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This follows the same pattern as saveFriend: the group is fetched with the current user's
     * credentials, device id and school id only when GroupDao reports it missing, and it is
     * inserted only when non-null. Errors are printed and swallowed.
     */
    public static void saveFriendGroup(Context context, String groupId) {
        try {
            if(!new GroupDao().groupExists(context, groupId)){
                FriendGroup group = ApiFacade.getInstance(context).updateGroup(
                        UserDbUtil.getCurrentUser(context).getRegisterName(),
                        UserDbUtil.getCurrentUser(context).getPassword(),
                        DeviceUtil.getDeviceId(context), groupId,
                        UserDbUtil.getCurrentUser(context).getSchool_id());
                if(group != null)
                    new GroupDao().insertGroup(context, group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static MessageGroupInfo getGroupChatInfo(Context context, int messageType) throws VolleyError {

        VcomApi api = new VcomApi(getUrl(R.string.url_push_group_chat));
        // The common parameters are added first and then edited through getParams: user_password
        // is removed, and the group sync timestamp and message type are put in.
        addCommonParams(api);

        Map<String, Object> params = api.getParams();
        params.remove("user_password");
        params.put("group_message_sync_at", getCurrentUser().getGroup_message_sync_at());
        params.put("message_type", messageType);

        return SynRequest.instance(context, api, new MessageGroupInfoParser()).getResult();
    }

    public static MessageGroupInfo getSingleChatInfo(Context context, int messageType) throws VolleyError {

        VcomApi api = new VcomApi(getUrl(R.string.url_push_single_chat));
        // This is identical in shape to getGroupChatInfo except for the URL and the p2p sync
        // timestamp; both drop user_password after addCommonParams.
        addCommonParams(api);

        Map<String, Object> params = api.getParams();
        params.remove("user_password");
        params.put("p2p_message_sync_at", getCurrentUser().getP2p_message_sync_at());
        params.put("message_type", messageType);

        return SynRequest.instance(context, api, new MessageGroupInfoParser()).getResult();
    }

    public static MessageGroupInfo getSendRecords(Context context) throws VolleyError {

        VcomApi api = new VcomApi(getUrl(R.string.url_get_sendrecord));
        // No common parameters here, only the send record sync timestamp and the user id. The id
        // is read through UserDbUtil with the given context rather than getUserId.
        Map<String, Object> params = api.getParams();
        params.put("send_record_sync_at", getCurrentUser().getSend_record_sync_at());
        params.put("user_id", UserDbUtil.getCurrentUser(context).getUserId());

        return SynRequest.instance(context, api, new MessageGroupInfoParser()).getResult();
    }

    /**
     * This hits the same URL as getSendRecords, but it uses ApiClient and returns the raw response
     * string unparsed. The user id comes from the caller while the timestamp still comes from the
     * current user.
     */
    public static String getSendRecordJson(Context context, String userId) throws VolleyError{
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("send_record_sync_at", UserDbUtil.getCurrentUser(context).getSend_record_sync_at());
        return ApiClient.requestSync(context, getUrl(R.string.url_get_sendrecord), params);
    }

    public static HomeWorkDetail getHomeWorkDetail(Context context, String messageId, int type) throws VolleyError {
        // This shares the queryComment URL with getCommentsByMessageId. The extra type parameter
        // and HomeworkDetailParser make it return a homework detail instead of a comment list.
        VcomApi api = new VcomApi(getUrl(R.string.url_push_queryComment));
        api.addParams("message_id", messageId);
        api.addParams("type", type);

        return SynRequest.instance(context, api, new HomeworkDetailParser()).getResult();
    }

    public static List<LeaveStatus> getLeaveStatuses(Context context, String msgIds) throws VolleyError {
        VcomApi api = new VcomApi(getUrl(R.string.url_push_queryReplyStatus));

        api.addParams("message_ids", msgIds);

        // The request is built through the constructor with an explicit future instead of
        // SynRequest.instance. The parser is therefore set separately and must be in place before
        // getResult.
        RequestFuture<List<LeaveStatus>> future = RequestFuture.newFuture();
        SynRequest<List<LeaveStatus>> request = new SynRequest<List<LeaveStatus>>(context, api, future){

        };
        request.setParser(new LeaveStatusListParser());

        return request.getResult();
    }

    public static List<ThemeComment> getCommentsByMessageId(Context context, int messageId) throws VolleyError{
        VcomApi api = new VcomApi(getUrl(R.string.url_push_queryComment));
        api.addParams("message_id", messageId);

        // ThemeCommentParser2 decodes the reply into the comment list for this message id.
        return SynRequest.instance(context, api, new ThemeCommentParser2()).getResult();

    }
}
