/*
 * Fetches user, friend and group data from the server, stores parts of it locally, and manages the
 * address-book update flag. Group loading is a chain of requests, and fetchGroupsByUserType picks
 * the branch by user type. The teacher branch runs fetchJoinedGroupsForTeacher, then
 * fetchGroupsForTeacher, then fetchAllUserProfiles. The other branch runs fetchJoinedGroups, then
 * fetchGroupsForParent. Each step starts the next from its response handler, and the last one
 * calls the caller's listener with null, so the listener means only that the chain finished. A
 * Group list is passed along the chain, and a LocalProcessor's save2Local appends to it before
 * GroupDao.saveFixedGroups stores it.
 */
package com.ralnodor.hdketang.b.user;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.parser.CodeMessageParser;
import com.ralnodor.hdketang.parser.FriendGroupListParser;
import com.ralnodor.hdketang.parser.FriendListParser2;
import com.ralnodor.hdketang.parser.FriendParser;
import com.ralnodor.hdketang.parser.UserParser;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.GroupDao;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.UserCache;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.TextReqest;
import com.valrivel.common.http.request.VCRequest;

public class UserApi extends BaseApi {
	/**
	 * 30 * 1000 = 30000. It is assigned to api.time_out on the requests in this class that set a
	 * timeout.
	 */
	public static final int TIMEOUT = 30 * 1000;

	/**
	 * 获取用户已建群组或加群组 根据用户类型选择
	 */
	public static void fetchGroupsByUserType(Context context, Listener<Void> listener, ErrorListener errorListener) {

		// Called before the branch, whatever the group requests later return.
		UserCache.fetchAppHints();

		// When the user type equals the configured default role, the teacher chain runs; otherwise
		// the joined-then-parent chain runs. A null user type makes this equals call throw.
		if (getUserType().equals(AppConfig.getInstance().getDefaultRole())) {
			fetchJoinedGroupsForTeacher(context, listener, errorListener);
		} else {
			fetchJoinedGroups(context, listener, errorListener);
		}
	}

	/**
	 * 获取家长模式用户群组
	 * 
	 * @param listener
	 * @param errorListener
	 */
	public static void fetchGroupsForParent(Context context, final Listener<Void> listener,
			final ErrorListener errorListener, final Group<FriendGroup> groupList) {

		// groupList is the joined-groups list handed over by fetchJoinedGroups. This request
		// appends the parent-mode groups to it, so both sets are saved together.
		VcomApi api = new VcomApi(getUrl(R.string.url_get_groups_for_parent));
		api.time_out = TIMEOUT;
		addBaseParams(api);
		api.addParams("parent_name", getUserName());//家长名称
		api.addParams("only_new", "0");//是否只取新群组
		api.addParams("user_type", getUserType());//用户类型
		api.addParams("school_id", getSchoolId());//组织id

		Listener<Group<FriendGroup>> responseHandler = new Listener<Group<FriendGroup>>() {
			@Override
			public void onResponse(Group<FriendGroup> object) {
				// The parsed groups are ignored here and reach storage only through save2Local
				// below. The listener receives null as an end-of-chain signal.
				handleGroups(object);
			}

			public void handleGroups(Group<FriendGroup> groupList) {
				listener.onResponse(null);
			}
		};
		ErrorListener errorHandler = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				errorListener.onErrorResponse(error);
			}
		};

		VCRequest<Group<FriendGroup>> request = new VCRequest<Group<FriendGroup>>(
				context, api, responseHandler, errorHandler, new FriendGroupListParser());
		request.setLocalProccessor(new LocalProcessor<Group<FriendGroup>>() {

			@Override
			public void save2Local(Context context, Group<FriendGroup> gl) throws DBError {
				// Appends to the caller's list rather than replacing it, then saves the combined
				// list. A DBError from saveFixedGroups propagates out of save2Local.
				groupList.addAll(gl);
				new GroupDao().saveFixedGroups(context, groupList);
			}
		});
		RequestManager.doRequest(request, context);
	}

	/**
	 * 获取用户的详细信息
	 * 
	 * @param context
	 * @param listener
	 * @param errorListener
	 */
	public static void fetchUserProfile(Context context, Listener<User> listener, ErrorListener errorListener,
			LocalProcessor<User> lp) {
		VcomApi api = new VcomApi(getUrl(R.string.url_get_user_profile));//获取用户详细信息接口
		api.time_out = TIMEOUT;
		api.addParams("user_name", getUserName());
		api.addParams("time", getTime());
		api.addParams("device_type", getDeviceType());
		api.addParams("device_identifier", getDeviceIdentifier());
		VCRequest<User> request = new VCRequest<User>(context, api, listener, errorListener,
				new UserParser());
		request.setLocalProccessor(lp);
		RequestManager.doRequest(request, context);
	}

	/**
	 * 获取老师模式用户群组
	 * 
	 * @param listener
	 * @param errorListener
	 */
	public static void fetchGroupsForTeacher(final Context context, final Group<FriendGroup> groupList,
			final Listener<Void> listener, final ErrorListener errorListener) {

		// Second step of the teacher chain. groupList is the copy made in
		// fetchJoinedGroupsForTeacher, and the user name is sent under parent_name, as in the
		// parent request.
		VcomApi api = new VcomApi(getUrl(R.string.url_get_groups_for_teacher));
		api.time_out = TIMEOUT;
		addBaseParams(api);
		api.addParams("parent_name", getUserName());//家长名称
		api.addParams("only_new", "0");//是否只取新群组
		api.addParams("user_type", getUserType());//用户类型
		api.addParams("school_id", getSchoolId());//组织id

		Listener<Group<FriendGroup>> responseHandler = new Listener<Group<FriendGroup>>() {
			@Override
			public void onResponse(Group<FriendGroup> object) {
				handleGroups(object);
			}

			public void handleGroups(Group<FriendGroup> groupList) {
				// The listener is not called here. It fires only after fetchAllUserProfiles
				// succeeds, and a failure there reaches errorListener instead.
				fetchAllUserProfiles(context, listener, errorListener);
			}
		};
		ErrorListener errorHandler = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				errorListener.onErrorResponse(error);
			}
		};

		VCRequest<Group<FriendGroup>> request = new VCRequest<Group<FriendGroup>>(
				context, api, responseHandler, errorHandler, new FriendGroupListParser());
		request.setLocalProccessor(new LocalProcessor<Group<FriendGroup>>() {

			@Override
			public void save2Local(Context context, Group<FriendGroup> gl) throws DBError {

				groupList.addAll(gl);
				// Once its items are copied into groupList, the parsed list itself is emptied, and
				// only groupList is saved.
				gl.clear();

				GroupDao gd = new GroupDao();
				gd.saveFixedGroups(context, groupList);

			}

		});
		RequestManager.doRequest(request, context);

	}

	public static void syncUserSubject(final Context context, User user) {
		// The passed user is checked only for null. The request itself uses getUserName(), and the
		// User in the handler is the freshly fetched one, whose subject is written back through
		// UserDbUtil.updateSubject.
		if (user != null) {
			// Null is passed for both the error listener and the local processor, so only a
			// successful reply updates the stored subject.
			fetchUserInfo(context, new Listener<User>() {
				@Override
				public void onResponse(User user) {
					handleUser(user);
				}

				public void handleUser(User user) {
					UserDbUtil.updateSubject(context, user.getSubject());
				}

			}, null, null);
		}
	}

	// 请求用户信息时不带时间参数
	public static void fetchFriendProfile(Context context, String userName, Listener<Friend> listener,
			ErrorListener errorListener, LocalProcessor<Friend> lp) {
		// Sends only the given user name, with no base parameters, and parses the reply as one
		// Friend with FriendParser.
		VcomApi api = new VcomApi(getUrl(R.string.url_user_profile_forYjt));
		api.time_out = TIMEOUT;

		api.addParams("user_name", userName);

		VCRequest<Friend> request = new VCRequest<Friend>(context, api, listener, errorListener,
				new FriendParser());
		request.setLocalProccessor(lp);
		RequestManager.doRequest(request, context);
	}

	/**
	 * 获取用户已加群组
	 */
	public static void fetchJoinedGroups(final Context context, final Listener<Void> listener,
			final ErrorListener errorListener) {

		// No LocalProcessor is set, so this request does not save the joined groups. They are
		// saved later, together with the parent groups, by fetchGroupsForParent.
		VcomApi api = new VcomApi(getUrl(R.string.url_joined_groups));
		addBaseParams(api);
		api.addParams("parent_name", getUserName());
		api.addParams("only_new", "0");
		api.addParams("user_type", getUserType());
		api.addParams("school_id", getSchoolId());
		Listener<Group<FriendGroup>> responseHandler = new Listener<Group<FriendGroup>>() {
			@Override
			public void onResponse(Group<FriendGroup> object) {
				handleGroups(object);
			}
			public void handleGroups(Group<FriendGroup> groupList) {
				// If building or queuing the next request throws, the exception is only printed
				// and neither listener is called.
				try {
					fetchGroupsForParent(context, listener, errorListener, groupList);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		ErrorListener errorHandler = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				errorListener.onErrorResponse(error);
			}
		};

		VCRequest<Group<FriendGroup>> request = new VCRequest<Group<FriendGroup>>(
				context, api, responseHandler, errorHandler, new FriendGroupListParser());
		RequestManager.doRequest(request, context);
	}

	public static void fetchUserInfo(final Context context, Listener<User> listener, ErrorListener errorListener,
			LocalProcessor<User> lp) {
		// Builds the same request as fetchUserProfile, with the same URL, parameters, timeout and
		// UserParser.
		VcomApi api = new VcomApi(getUrl(R.string.url_get_user_profile));
		api.time_out = TIMEOUT;
		api.addParams("user_name", getUserName());
		api.addParams("time", getTime());
		api.addParams("device_type", getDeviceType());
		api.addParams("device_identifier", getDeviceIdentifier());

		VCRequest<User> request = new VCRequest<User>(context, api, listener, errorListener,
				new UserParser());
		request.setLocalProccessor(lp);
		RequestManager.doRequest(request, context);
	}

	/**
	 * 获取教师群组
	 */
	public static void fetchJoinedGroupsForTeacher(final Context context, final Listener<Void> listener,
			final ErrorListener errorListener) {

		VcomApi api = new VcomApi(getUrl(R.string.url_joined_groups));
		api.time_out = TIMEOUT;
		addBaseParams(api);
		api.addParams("parent_name", getUserName());
		api.addParams("only_new", "0");
		api.addParams("user_type", getUserType());
		api.addParams("school_id", getSchoolId());
		Listener<Group<FriendGroup>> responseHandler = new Listener<Group<FriendGroup>>() {
			@Override
			public void onResponse(Group<FriendGroup> object) {
				handleGroups(object);
			}

			public void handleGroups(Group<FriendGroup> object) {
				// Copies the parsed groups into a fresh list, which fetchGroupsForTeacher then
				// extends with the teacher groups and saves.
				Group<FriendGroup> groupList = new Group<FriendGroup>();
				groupList.addAll(object);
				fetchGroupsForTeacher(context, groupList, listener, errorListener);
			}
		};
		ErrorListener errorHandler = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				errorListener.onErrorResponse(error);
			}
		};

		VCRequest<Group<FriendGroup>> request = new VCRequest<Group<FriendGroup>>(
				context, api, responseHandler, errorHandler, new FriendGroupListParser());
		RequestManager.doRequest(request, context);
	}

	public static void fetchAllUserProfiles(final Context context, final Listener<Void> listener,
			final ErrorListener errorListener) {
		// Final teacher step. The handler ignores the friend list and signals completion with
		// null, while save2Local below stores the list through FriendDao.saveFriendGroup.
		Listener<Group<Friend>> responseHandler = new Listener<Group<Friend>>() {
			@Override
			public void onResponse(Group<Friend> object) {
				handleGroups(object);
			}

			public void handleGroups(Group<Friend> groupList) {
				listener.onResponse(null);
			}
		};
		ErrorListener errorHandler = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				errorListener.onErrorResponse(error);
			}
		};

		VcomApi api = new VcomApi(getUrl(R.string.url_get_all_user_profile));
		api.time_out = TIMEOUT;
		api.addParams("user_id", getUserId());
		api.addParams("user_type", getUserType());
		api.addParams("school_id", getSchoolId());
		api.addParams("grouop_id", null);
		api.addParams("class_id", null);
		VCRequest<Group<Friend>> request = new VCRequest<Group<Friend>>(context, api,
				responseHandler, errorHandler, new FriendListParser2());
		request.setLocalProccessor(new LocalProcessor<Group<Friend>>() {

			@Override
			public void save2Local(Context context, Group<Friend> friendList) throws DBError {
				new FriendDao().saveFriendGroup(context, friendList);
			}

		});
		RequestManager.doRequest(request, context);
	}
	
	//-----------------------通讯录版本检测和更新-------------------------------------------------------

	/**
	 * 检测通讯录是否有更新
	 * 
	 * @param context
	 * @param listener
	 * @param errorListener
	 */
	public static void checkAddressBookUpdate(Context context, final Listener<String> listener,
			final ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(R.string.url_addressbook_check_update));//判断是否更改用户通讯录
		api.time_out = TIMEOUT;
		api.addParams("user_id", getUserId());
		// TextReqest uses no parser, so the listener gets the reply body as a String and the
		// caller decides what counts as an update.
		RequestManager.doRequest(new TextReqest(context, api, listener, errorListener), context);
	}
	
	public static void updateAddressBookFlag(final Context context, final Listener<CodeMessage> listener,
			final ErrorListener errorListener){
		User user = getUser();
		// The local flag is set to false and saved before the server call, so the stored user
		// keeps false even if the request then fails. getUser() must not return null, or
		// setFlag_of_updating throws.
		user.setFlag_of_updating("false");
		UserDbUtil.updateUser(context, user);
		VcomApi api = new VcomApi(getUrl(R.string.url_addressbook_update_flag));//修改用户通讯录更改标志状态
		api.time_out = TIMEOUT;
		api.addParams("user_id", user.getUserId());
		RequestManager.doRequest(new VCRequest<CodeMessage>(context, api, listener, errorListener,
				new CodeMessageParser()), context);
		
	}
	

}
