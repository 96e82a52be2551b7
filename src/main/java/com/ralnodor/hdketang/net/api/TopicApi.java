/*
 * Builds and queues the class circle requests. Most methods create a VcomApi for a path, add the
 * current user's name, real name and school id through addUser, add their own parameters, and pass
 * the request to RequestManager. The two query methods also return the queued request. Replies are
 * read by one parser class per entity, while the delete calls use a GsonRequest for BJQCodeMsg.
 * sendTopic works differently: it sends a multipart UploadRequest that uploads local images, lists
 * images already on the server in imgUrls, and parses the reply body itself.
 */
package com.ralnodor.hdketang.net.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.entity.BJQCodeMsg;
import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.ralnodor.hdketang.entity.Topic;
import com.ralnodor.hdketang.entity.TopicAttach;
import com.ralnodor.hdketang.entity.TopicComment;
import com.ralnodor.hdketang.entity.TopicInfo;
import com.ralnodor.hdketang.entity.TopicLike;
import com.ralnodor.hdketang.entity.TopicStatus;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.parser.TopicCommentParser;
import com.ralnodor.hdketang.parser.TopicInfoParser;
import com.ralnodor.hdketang.parser.TopicLikeParser;
import com.ralnodor.hdketang.parser.TopicStatusParser;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.GsonRequest;
import com.valrivel.common.http.request.UploadRequest;
import com.valrivel.common.http.request.VCRequest;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * 班级圈: 发话题 (文字 + 图片, 发到所选班级)、点赞、评论/回复、删除评论与话题。
 * 操作结果为 BJQCodeMsg (status 见 ResponseCodes)。
 */
@SuppressWarnings("unchecked")
public class TopicApi extends BaseApi {

	/**
	 * These paths are relative; getUrl turns each one into the request address.
	 */
	public static final String PATH_SEND_TOPIC = "/bjq/says/saveSays";
	public static final String PATH_DELETE_TOPIC = "/bjq/says/deleteSays";
	public static final String PATH_LIKE_TOPIC = "/bjq/like/saveLike";
	public static final String PATH_SEND_COMMENT = "/bjq/comment/saveComment";
	public static final String PATH_DELETE_COMMENT = "/bjq/comment/deleteComment";
	public static final String PATH_QUERY_TOPICS = "/bjq/says/querySays";
	public static final String PATH_QUERY_STATUS = "/bjq/says/queryStatus";

	/** 每页话题数 */
	public static final int PAGE_SIZE = 30;

	/**
	 * 一个班级的一页话题, 新的在前。bDate 非空时取比它新的 (下拉刷新), aDate 非空时取比它早的 (加载更多),
	 * 都为空时取最新一页; selfOnly 时只取当前用户发的。答复 {"data":{"items":[话题...]},"map":{"more":bool}}。
	 */
	public static VCRequest<TopicInfo> queryTopics(Context context, String classId, String bDate, String aDate,
			boolean selfOnly, Listener<TopicInfo> listener, ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(PATH_QUERY_TOPICS));
		addUser(api);
		api.addParams("classid", classId);
		api.addParams("bDate", bDate);
		api.addParams("aDate", aDate);
		// The page size is always PAGE_SIZE, so callers cannot choose it.
		api.addParams("limit", PAGE_SIZE);
		// The server takes this flag as 1 or 0, not as a boolean.
		api.addParams("isSelf", selfOnly ? 1 : 0);
		// The explicit type witness ties the generic newRequest to TopicInfo.
		VCRequest<TopicInfo> request = BaseApi.<TopicInfo>newRequest(context, api, listener, errorListener,
				new TopicInfoParser());
		RequestManager.doRequest(request, context);
		return request;
	}

	/**
	 * 已显示话题 (ids 逗号分隔) 在 maxUpdateTime 之后的评论与点赞。答复 {"data":[{"id","commList","plList"}...]}。
	 */
	public static VCRequest<List<TopicStatus>> queryTopicStatus(Context context, String classId, String ids,
			String maxUpdateTime, Listener<List<TopicStatus>> listener, ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(PATH_QUERY_STATUS));
		addUser(api);
		api.addParams("classid", classId);
		// ids are sent as one comma-separated string, for example "12,34".
		api.addParams("ids", ids);
		api.addParams("maxUpdateTime", maxUpdateTime);
		VCRequest<List<TopicStatus>> request = BaseApi.<List<TopicStatus>>newRequest(context, api, listener,
				errorListener, new TopicStatusParser());
		RequestManager.doRequest(request, context);
		return request;
	}

	public static void likeTopic(Context context, String topicId, Listener<TopicLike> listener,
			ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(PATH_LIKE_TOPIC));
		addUser(api);
		api.addParams("resourceid", topicId);
		RequestManager.doRequest(BaseApi.<TopicLike>newRequest(context, api, listener, errorListener, new TopicLikeParser()), context);
	}

	/** 评论话题; pid 非空时为回复某条评论 */
	public static void sendComment(Context context, TopicComment comment, Listener<TopicComment> listener,
			ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(PATH_SEND_COMMENT));
		addUser(api);
		api.addParams("resourceid", comment.resourceid);
		api.addParams("content", comment.content);
		// For a reply, reusername and retruename go along with pid; for a plain comment they are
		// sent as they are in the comment.
		api.addParams("pid", comment.pid);
		api.addParams("reusername", comment.reusername);
		api.addParams("retruename", comment.retruename);
		api.addParams("classid", comment.classid);
		RequestManager.doRequest(BaseApi.<TopicComment>newRequest(context, api, listener, errorListener, new TopicCommentParser()), context);
	}

	public static void deleteComment(Context context, String topicId, TopicComment comment,
			Listener<BJQCodeMsg> listener, ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(PATH_DELETE_COMMENT));
		addUser(api);
		api.addParams("resourceid", topicId);
		// The topic id and the comment id are both sent.
		api.addParams("id", comment.id);
		RequestManager.doRequest(codeRequest(context, api, listener, errorListener), context);
	}

	public static void deleteTopic(Context context, Topic topic, Listener<BJQCodeMsg> listener,
			ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(PATH_DELETE_TOPIC));
		addUser(api);
		api.addParams("id", topic.id);
		RequestManager.doRequest(codeRequest(context, api, listener, errorListener), context);
	}

	/**
	 * 发话题到所选班级 (classidList 为逗号分隔的班级 id); 图片为本地文件时一起上传,
	 * 已在服务器上的图片地址放在 imgUrls。
	 */
	public static void sendTopic(Context context, String content, List<SSOClassInfo> classes,
			LinkedList<TopicAttach> images, final Listener<BJQCodeMsg> listener, ErrorListener errorListener) {
		// The base request gets a null listener because deliverResponse is overridden here to
		// parse the raw body and call the outer listener itself.
		UploadRequest request = new UploadRequest(getUrl(PATH_SEND_TOPIC), null, errorListener) {
			@Override
			protected void deliverResponse(String response) {
				BJQCodeMsg msg;
				try {
					msg = parseCodeMsg(response);
				} catch (DataParseError e) {
					// An unreadable body is sent to errorListener through deliverError, and the
					// success listener is not called.
					deliverError(e);
					return;
				}
				// The listener may be null, and then a successful reply is simply dropped.
				if (listener != null) {
					listener.onResponse(msg);
				}
			}
		};
		User user = getCurrentUser();
		// In this multipart form the school field is named schoolId, while addUser sends schoolid.
		request.addMultipartParam("username", user == null ? null : user.getRegisterName());
		request.addMultipartParam("truename", user == null ? null : user.getRealName());
		request.addMultipartParam("schoolId", user == null ? null : user.getSchool_id());
		request.addMultipartParam("says.content", content);
		request.addMultipartParam("classidList", classIds(classes));
		StringBuilder remote = new StringBuilder();
		if (images != null) {
			for (TopicAttach image : images) {
				// Entries flagged isAdd and entries with an empty thumb are skipped.
				if (image.isAdd || TextUtils.isEmpty(image.thumb)) {
					continue;
				}
				File file = new File(image.thumb.startsWith("file://") ? image.thumb.substring(7) : image.thumb);
				// Only an existing, non-empty local file is uploaded as an "imgs" part. Anything
				// else, such as a server address, is treated as an image already on the server.
				if (file.exists() && file.length() > 0) {
					request.addFile("imgs", file);
				} else {
					// A comma goes before every address except the first, so there is no leading
					// or trailing comma.
					if (remote.length() > 0) {
						remote.append(',');
					}
					remote.append(image.thumb);
				}
			}
		}
		// imgUrls is sent only when at least one remote address was found.
		if (remote.length() > 0) {
			request.addMultipartParam("imgUrls", remote.toString());
		}
		RequestManager.doRequest(request, context);
	}

	/** 所选 (isChecked) 班级的 id, 逗号分隔; 没有勾选时为全部 */
	static String classIds(List<SSOClassInfo> classes) {
		// Checked ids and all ids are collected in one pass, so the method can fall back to all of
		// them when none is checked.
		StringBuilder checked = new StringBuilder();
		StringBuilder all = new StringBuilder();
		if (classes != null) {
			for (SSOClassInfo info : classes) {
				// Null entries and entries with an empty classId are skipped in both lists.
				if (info == null || TextUtils.isEmpty(info.classId)) {
					continue;
				}
				all.append(all.length() > 0 ? "," : "").append(info.classId);
				if (info.isChecked) {
					checked.append(checked.length() > 0 ? "," : "").append(info.classId);
				}
			}
		}
		// For example, with A checked, B not checked and C checked, the result is "A,C". With none
		// checked it is "A,B,C". A null or empty list gives "".
		return checked.length() > 0 ? checked.toString() : all.toString();
	}

	/**
	 * Gson returns null for an empty body, which is reported as DataParseError. JSON syntax errors
	 * are wrapped in the same exception type, so callers handle only one.
	 */
	static BJQCodeMsg parseCodeMsg(String body) throws DataParseError {
		try {
			BJQCodeMsg msg = new Gson().fromJson(body, BJQCodeMsg.class);
			if (msg == null) {
				throw new DataParseError("empty answer");
			}
			return msg;
		} catch (JsonSyntaxException e) {
			throw new DataParseError(e);
		}
	}

	private static GsonRequest<BJQCodeMsg> codeRequest(Context context, VcomApi api, Listener<BJQCodeMsg> listener,
			ErrorListener errorListener) {
		return new GsonRequest<BJQCodeMsg>(context, api, listener, errorListener) {
		};
	}

	/**
	 * When there is no current user, all three user parameters are null.
	 */
	private static void addUser(VcomApi api) {
		User user = getCurrentUser();
		api.addParams("username", user == null ? null : user.getRegisterName());
		api.addParams("truename", user == null ? null : user.getRealName());
		api.addParams("schoolid", user == null ? null : user.getSchool_id());
	}
}
