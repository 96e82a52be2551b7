/*
 * Sends blocking POST form requests to the legacy server and turns the answers into entities. Each
 * public method assembles name-value pairs, and post() resolves the path against host and adds the
 * optional If-None-Match header. Every request goes out through the one http client built in the
 * constructor. call() hands the response to a parser2 parser. callText() checks the status and the
 * error field itself and returns the raw body for UserParser or Gson. Apart from login, every
 * method built on callText rethrows its checked exceptions unchanged but undeclared through
 * sneakyThrow.
 */
package com.ralnodor.hdketang.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.SnSendmessagelog;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.entity.Version;
import com.ralnodor.hdketang.exception.BusinessException;
import com.ralnodor.hdketang.parser.UserParser;
import com.ralnodor.hdketang.parser2.CodeMessageParser;
import com.ralnodor.hdketang.parser2.FriendGroupDetailParser;
import com.ralnodor.hdketang.parser2.FriendGroupListParser;
import com.ralnodor.hdketang.parser2.FriendListParser;
import com.ralnodor.hdketang.parser2.FriendParser;
import com.ralnodor.hdketang.parser2.JsonParser2;
import com.ralnodor.hdketang.parser2.NormalFriendsParser;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.ResponseParser;
import com.valrivel.common.BaseApp;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 同步 (阻塞, 在后台线程调用) 的旧接口客户端, 供 ApiFacade 使用: 通讯录同步、推送里的好友与群组等。
 * <p>
 * 请求都是 POST 表单, 身份参数 user_name / user_password / device_identifier 按调用方传入的顺序
 * (登录名、密码、设备号) 发送; 名为 uri 的参数是请求路径。返回体按 parser2 的解析器读出,
 * 返回体带 "error" 时抛出 ResultException (见 ResponseParser)。etag 非空时作为 If-None-Match 发送。
 */
@SuppressWarnings("unchecked")
public class ApiClient {

	/**
	 * These paths are literals rather than string resources; url() joins them onto host just like
	 * resource paths.
	 */
	public static final String PATH_ADD_FRIEND = "/api/friend/add";
	public static final String PATH_FRIEND_APPLICATIONS = "/api/friend/applications";
	public static final String PATH_UPDATE_PROFILE = "/user/updateUserProfile";

	private final String host;
	/**
	 * Sent as If-None-Match on every request when it is non-empty; it stays fixed for the client's
	 * lifetime.
	 */
	private final String etag;
	/**
	 * One client per ApiClient, shared by every request this instance sends.
	 */
	private final HttpRequester http;

	/**
	 * @param host 主机, 如 "http://a.b.c:80" (没有协议时按 http)
	 * @param etag 可选
	 */
	public ApiClient(String host, String etag) {
		this.host = host;
		this.etag = etag;
		// Built once here; callText relies on this object also being a BaseHttpClient for its
		// cast.
		this.http = new BasicAuthHttpClient(BaseHttpClient.createClient(), "android/" + AppConfig.versionCode);
	}

	// ------------------------------------------------------------------ 内部

	String url(String path) {
		// A null host becomes an empty string, so the scheme check below still runs on it.
		String base = host == null ? "" : host;
		if (!base.startsWith("http://") && !base.startsWith("https://")) {
			base = "http://" + base;
		}
		// A null path yields just the host with its scheme.
		if (path == null) {
			return base;
		}
		// Absolute paths, such as a full uri passed to createGroup or sendMessage, are used as
		// they are and ignore host.
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		return BaseApi.join(base, path);
	}

	/**
	 * Reads the path resource through BaseApp's context each time it is called, so that context
	 * must be non-null here.
	 */
	private static String path(int res) {
		Context ctx = BaseApp.getContext();
		return ctx.getString(res);
	}

	private static NameValuePair p(String name, String value) {
		return new BasicNameValuePair(name, value);
	}

	/** 登录名、密码、设备号加其它参数 */
	private static NameValuePair[] auth(String userName, String password, String deviceId, NameValuePair... more) {
		// The order is fixed: user_name, user_password, device_identifier, device_type, then each
		// extra pair in the order given. Callers whose own parameter lists put these values in
		// another order, such as joinGroup, still end up sending them in this order.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(p("user_name", userName));
		list.add(p("user_password", password));
		list.add(p("device_identifier", deviceId));
		list.add(p("device_type", BaseApi.DEVICE_TYPE));
		for (NameValuePair pair : more) {
			list.add(pair);
		}
		return list.toArray(new NameValuePair[list.size()]);
	}

	private HttpPost post(String path, NameValuePair... params) {
		HttpPost request = http.buildPostRequest(url(path), params);
		// TextUtils.isEmpty treats null and "" alike, so either one means no header is sent.
		if (!TextUtils.isEmpty(etag)) {
			request.addHeader("If-None-Match", etag);
		}
		return request;
	}

	@SuppressWarnings("rawtypes")
	private <T> T call(String path, JsonParser2 parser, NameValuePair... params) {
		// Unchecked cast: T is whatever the caller's return type needs, so the parser must produce
		// that type or the caller gets a ClassCastException. Status and error handling is left to
		// executeAndParse.
		return (T) http.executeAndParse(post(path, params), parser);
	}

	/** 返回体原文; 非 200 时抛出 BusinessException */
	private String callText(String path, NameValuePair... params) throws BusinessException, IOException {
		// The cast relies on the constructor's client being a BaseHttpClient, whose executeRequest
		// returns the raw response.
		HttpResponse response = ((BaseHttpClient) http).executeRequest(post(path, params));
		int status = response.getStatusLine().getStatusCode();
		// Only 200 passes; any other status, e.g. 404 or 500, ends here with the code in the
		// message.
		if (status != HttpStatus.SC_OK) {
			if (response.getEntity() != null) {
				// Drains the entity so the underlying connection can be reused before the
				// exception leaves.
				response.getEntity().consumeContent();
			}
			throw new BusinessException("连接到服务器失败: " + status + ".请稍候重试");
		}
		// UTF-8 applies only when the response declares no charset; a declared charset takes
		// precedence.
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		// 带 error 的答复转成 ResultException
		ResponseParser.parseResponse(new CodeMessageParser(), body);
		// The parsed CodeMessage is discarded; the body itself is returned so callers can parse it
		// their own way.
		return body;
	}

	private User callUser(String path, NameValuePair... params) {
		try {
			return new UserParser().parseUser(callText(path, params));
		} catch (Exception e) {
			// Checked BusinessException or IOException from callText, and parser failures, leave
			// unchanged and undeclared.
			throw sneakyThrow(e);
		}
	}

	// ------------------------------------------------------------------ 登录与用户

	public User login(String deviceId, String userName, String password, Context context)
			throws BusinessException, IOException {
		// Unlike callUser, login declares its checked exceptions and wraps parser failures in a
		// BusinessException carrying the parser's message. The version pair sends the client's
		// build number.
		String body = callText(path(R.string.url_login), auth(userName, password, deviceId,
				p("version", String.valueOf(AppConfig.versionCode))));
		try {
			return new UserParser().parseUser(body);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage());
		}
	}

	public User fetchUser(String userName) {
		// Sends only user_name, without password or device parameters.
		return callUser(path(R.string.url_get_user_profile), p("user_name", userName));
	}

	public User fetchUserById(String userName, String password, String userId) {
		return callUser(path(R.string.url_get_user_profile), p("user_name", userName), p("user_password", password),
				p("user_id", userId));
	}

	public User fetchUserByIds(String userName, String password, String userIds) {
		return callUser(path(R.string.url_get_user_profile), p("user_name", userName), p("user_password", password),
				p("user_ids", userIds));
	}

	public User findUser(String userName, String password, String deviceId, String keyword) {
		// Uses the same profile path as fetchUser, but with the full auth pairs plus a keyword.
		return callUser(path(R.string.url_get_user_profile), auth(userName, password, deviceId, p("keyword", keyword)));
	}

	public User updateUserProfile(String userName, String password, String userId, String deviceId,
			String imUserName, String headerImagePath, String nickName, String sign) {
		// Uses the literal profile path rather than a resource; the header image path goes out
		// under header_image_url.
		return callUser(PATH_UPDATE_PROFILE, auth(userName, password, deviceId, p("user_id", userId),
				p("im_user_name", imUserName), p("header_image_url", headerImagePath), p("nick_name", nickName),
				p("sign", sign)));
	}

	public Version fetchVersion(String deviceType) {
		try {
			String body = callText(path(R.string.url_get_new_versionNo), p("device_type", deviceType));
			// The body must be a JSON object; getAsJsonObject throws otherwise, and the catch
			// rethrows that unchanged.
			JsonObject json = new JsonParser().parse(body).getAsJsonObject();
			// Both shapes are accepted: {"version":{...}} reads the nested object, while a flat
			// object is mapped directly.
			JsonElement version = json.has("version") ? json.get("version") : json;
			return new Gson().fromJson(version, Version.class);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	// ------------------------------------------------------------------ 好友

	public Group<Friend> fetchFriends(String userName, String password, String deviceId, String type) {
		return call(path(R.string.url_get_all_user_profile),
				new FriendListParser(), auth(userName, password, deviceId, p("type", type)));
	}

	/** 某个用户的资料 (推送里出现的陌生人) */
	public Friend fetchFriendRequest(String userName, String password, String deviceId, String friendId) {
		// The device type is added by hand here because this call does not go through auth().
		return call(path(R.string.url_user_profile_forYjt), new FriendParser(), p("user_id", friendId),
				p("device_identifier", deviceId), p("device_type", BaseApi.DEVICE_TYPE));
	}

	public Friend fetchFriendById(String userName, String password, String deviceId, String friendId) {
		// An alias: it sends the same request and uses the same parser as fetchFriendRequest.
		return fetchFriendRequest(userName, password, deviceId, friendId);
	}

	public Friend addFriend(String userName, String password, String deviceId, String friendId, String message) {
		// friend_id and message follow the auth pairs; the answer is parsed into a single Friend.
		return call(PATH_ADD_FRIEND, new FriendParser(),
				auth(userName, password, deviceId, p("friend_id", friendId), p("message", message)));
	}

	public Group<ApplicationEntity> fetchApplications(String userName, String password, String deviceId,
			String userId) {
		return call(PATH_FRIEND_APPLICATIONS, new NormalFriendsParser(),
				auth(userName, password, deviceId, p("user_id", userId)));
	}

	// ------------------------------------------------------------------ 群组

	/** 群详情 (含成员) */
	public FriendGroup updateGroup(String userName, String password, String deviceId, String groupId, String schoolId) {
		// Shares its path with fetchFriendGroup and fetchGroupsByIds; the parameters and the
		// parser decide whether one group with members or a list comes back.
		return call(path(R.string.url_get_group), new FriendGroupDetailParser(),
				auth(userName, password, deviceId, p("group_id", groupId), p("school_id", schoolId)));
	}

	public FriendGroup fetchFriendGroup(String userName, String password, String groupId, String schoolId,
			String gradeId, String type) {
		// Sends the name and password without device parameters, plus grade and type filters.
		return call(path(R.string.url_get_group), new FriendGroupDetailParser(), p("user_name", userName),
				p("user_password", password), p("group_id", groupId), p("school_id", schoolId), p("grade_id", gradeId),
				p("type", type));
	}

	public Group<FriendGroup> fetchFriendGroups(Context context, String userName, String password, String userId,
			String userType, String deviceId) {
		// The three group-list calls differ only in their path resource; the context argument
		// plays no part in the request.
		return call(path(R.string.url_get_groups_for_parent), new FriendGroupListParser(),
				auth(userName, password, deviceId, p("user_id", userId), p("user_type", userType)));
	}

	public Group<FriendGroup> fetchJoinedGroups(Context context, String userName, String password, String userId,
			String userType, String deviceId) {
		return call(path(R.string.url_joined_groups), new FriendGroupListParser(),
				auth(userName, password, deviceId, p("user_id", userId), p("user_type", userType)));
	}

	public Group<FriendGroup> fetchManagedGroups(Context context, String userName, String password, String userId,
			String userType, String deviceId) {
		return call(path(R.string.url_get_groups_for_teacher), new FriendGroupListParser(),
				auth(userName, password, deviceId, p("user_id", userId), p("user_type", userType)));
	}

	public Group<FriendGroup> fetchGroupsByIds(String userName, String password, String deviceId, String groupIds) {
		// Same path as updateGroup, but it uses a list parser because several ids are requested at
		// once.
		return call(path(R.string.url_get_group), new FriendGroupListParser(),
				auth(userName, password, deviceId, p("group_ids", groupIds)));
	}

	/** 建群: users 为成员 id (逗号分隔), uri 为路径 */
	public FriendGroup createGroup(String userName, String password, String uri, String users, String deviceId) {
		// uri may be a relative path or a full address; url() handles both.
		return call(uri, new FriendGroupDetailParser(), auth(userName, password, deviceId, p("user_ids", users)));
	}

	public CodeMessage joinGroup(String userName, String groupId, String deviceId, String password) {
		// password comes last in this signature, but auth() still sends it second.
		return call(path(R.string.url_groupjoin), new CodeMessageParser(),
				auth(userName, password, deviceId, p("group_id", groupId)));
	}

	// ------------------------------------------------------------------ 消息

	/** 学校号消息: 同步时间之后的记录 ("logs"), 新的同步时间放在返回的 Group 上 */
	public Group<SnSendmessagelog> fetchSentMessageLogs(String syncAt, String userId, String password,
			String deviceId, String type) {
		try {
			// Sends the sync time, user_id, password, device identifier and type, without
			// user_name.
			String body = callText(path(R.string.url_get_sendrecord), p("school_no_msg_sync_at", syncAt),
					p("user_id", userId), p("user_password", password), p("device_identifier", deviceId),
					p("type", type));
			Group<SnSendmessagelog> logs = new Group<SnSendmessagelog>();
			// Both "logs" and "school_no_msg_sync_at" must be present; if either is missing, the
			// resulting exception is rethrown by the catch.
			JsonObject root = new JsonParser().parse(body).getAsJsonObject();
			Gson gson = new Gson();
			// Gson maps each log element onto SnSendmessagelog by field name.
			for (JsonElement e : root.getAsJsonArray("logs")) {
				logs.add(gson.fromJson(e, SnSendmessagelog.class));
			}
			// The server's new sync time is stored on the returned Group through
			// setPublic_message_sync_at.
			logs.setPublic_message_sync_at(root.get("school_no_msg_sync_at").getAsString());
			return logs;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/** 发送消息: text 为内容, uri 为路径 */
	public CodeMessage sendMessage(String text, String userName, String uri, String password) {
		// uri chooses the endpoint; this request carries no device parameters.
		return call(uri, new CodeMessageParser(), p("user_name", userName), p("user_password", password),
				p("text", text));
	}

	public CodeMessage sendMessageWithAttachment(String text, String userName, String password, String receiverIds,
			String attachment) {
		return call(path(R.string.url_send_for_unxin), new CodeMessageParser(), p("user_name", userName),
				p("user_password", password), p("receiver_user_ids", receiverIds), p("text", text),
				p("attachment", attachment));
	}

	// ------------------------------------------------------------------ 回执、状态与通用操作

	/** 提交回执 (已读等): content 为回执内容 */
	public CodeMessage submitCode(String content, String userName) {
		return call(path(R.string.url_post_static), new CodeMessageParser(), p("user_name", userName),
				p("content", content));
	}

	public CodeMessage submitCodeWithDetail(String content, String userName, String password) {
		// Same path as submitCode, with the password added.
		return call(path(R.string.url_post_static), new CodeMessageParser(), p("user_name", userName),
				p("user_password", password), p("content", content));
	}

	public CodeMessage checkStatus(String userId, String userName) {
		return call(path(R.string.url_addressbook_check_update), new CodeMessageParser(), p("user_id", userId),
				p("user_name", userName));
	}

	/** 删除群 */
	public CodeMessage deleteItem(String userName, String password) {
		return call(path(R.string.url_group_deleteGroup), new CodeMessageParser(), p("user_name", userName),
				p("user_password", password));
	}

	public CodeMessage deleteItemOf(String userName, String password, String uri, String id, String extra) {
		return call(uri, new CodeMessageParser(), p("user_name", userName), p("user_password", password), p("id", id),
				p("extra", extra));
	}

	/** 退群 */
	public CodeMessage removeEntry(String userName, String password) {
		return call(path(R.string.url_group_quit), new CodeMessageParser(), p("user_name", userName),
				p("user_password", password));
	}

	public CodeMessage removeEntryWithDetail(String userName, String password, String groupId) {
		// Same quit path as removeEntry, with group_id added.
		return call(path(R.string.url_group_quit), new CodeMessageParser(), p("user_name", userName),
				p("user_password", password), p("group_id", groupId));
	}

	public CodeMessage removeEntryAt(String id, String userName, String password, String uri) {
		// removeEntryAt and updateEntryAt send the same three pairs to a caller-given uri.
		return call(uri, new CodeMessageParser(), p("user_name", userName), p("user_password", password), p("id", id));
	}

	public CodeMessage removeEntryOf(String userName, String password, String uri, String id, String extra) {
		// deleteItemOf and removeEntryOf send identical pairs; only the caller's uri tells them
		// apart.
		return call(uri, new CodeMessageParser(), p("user_name", userName), p("user_password", password), p("id", id),
				p("extra", extra));
	}

	/** 保存到通讯录 */
	public CodeMessage updateEntry(String groupId, String userName) {
		return call(path(R.string.url_groupsavetoaddressbook), new CodeMessageParser(), p("user_name", userName),
				p("group_id", groupId));
	}

	public CodeMessage updateEntryWithDetail(String groupId, String userName, String password) {
		return call(path(R.string.url_groupsavetoaddressbook), new CodeMessageParser(), p("user_name", userName),
				p("user_password", password), p("group_id", groupId));
	}

	public CodeMessage updateEntryAt(String id, String userName, String password, String uri) {
		return call(uri, new CodeMessageParser(), p("user_name", userName), p("user_password", password), p("id", id));
	}

	public CodeMessage updateEntryOf(String userName, String password, String uri, String id, String value) {
		// Like removeEntryOf, except the last pair is named value instead of extra.
		return call(uri, new CodeMessageParser(), p("user_name", userName), p("user_password", password), p("id", id),
				p("value", value));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure makes this cast unchecked, so any Throwable leaves as itself, even a
		// checked one. The RuntimeException return type only lets callers write throw
		// sneakyThrow(e); the method never returns.
		throw (T) thrown;
	}
}
