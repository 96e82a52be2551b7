/*
 * Sends the group-management calls to the server: saving a fixed group to the address book or
 * removing it, fetching, creating, renaming, dissolving, joining and quitting groups, and removing
 * members. Every method follows the same steps. It builds a VcomApi from a URL string resource,
 * adds form parameters, wraps it in a VCRequest with a parser for the reply, and hands it to
 * RequestManager.doRequest. The result reaches the caller through the listener or error listener
 * rather than as a return value; fetchGroup and createGroup also attach the caller's
 * LocalProcessor.
 */
package com.ralnodor.hdketang.api.group;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.parser.CodeMessageParser;
import com.ralnodor.hdketang.parser.CodeMessageParser2;
import com.ralnodor.hdketang.parser.FriendGroupDetailParser;
import com.ralnodor.hdketang.parser.FriendGroupParser;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.VCRequest;

public class GroupApi extends BaseApi {

	/**
	 * The user id is read from the current user record held by UserDbUtil. If getCurrentUser
	 * returns null, the chained getUserId call throws a NullPointerException before any request is
	 * built.
	 */
	public static void saveGroupToAddressBook(Context context, String fixedGroupId,
			Listener<CodeMessage> listener, ErrorListener error) {
		VcomApi api = new VcomApi(getUrl(R.string.url_groupsavetoaddressbook));//固定群添加到通讯录
		api.addParams("user_id", UserDbUtil.getCurrentUser(context).getUserId());
		api.addParams("group_id", fixedGroupId);

		VCRequest<CodeMessage> request = new VCRequest<CodeMessage>(context, api, listener,
				error, new CodeMessageParser2());

		RequestManager.doRequest(request, context);
	}

	/**
	 * Identity comes from addBaseParams plus the school id. The caller's LocalProcessor is
	 * attached alongside FriendGroupDetailParser, which turns the reply into one FriendGroup.
	 */
	public static void fetchGroup(Context context, String groupId, Listener<FriendGroup> listener, ErrorListener error,
			LocalProcessor<FriendGroup> lp) {
		VcomApi api = new VcomApi(getUrl(R.string.url_get_group));//获取群详细信息
		addBaseParams(api);
		api.addParams("school_id", getSchoolId());
		api.addParams("group_id", groupId);

		VCRequest<FriendGroup> request = new VCRequest<FriendGroup>(context, api, listener,
				error, new FriendGroupDetailParser());
		request.setLocalProccessor(lp);

		RequestManager.doRequest(request, context);
	}

	/**
	 * memberIds is sent as one string under member_ids, so several members must already be joined
	 * into a single string by the caller. The user id comes from BaseApi's getUserId, not from the
	 * database lookup used by the address-book calls.
	 */
	public static void joinGroup(Context context, String groupId, String memberIds, Listener<CodeMessage> listener,
			ErrorListener error) {
		VcomApi api = new VcomApi(getUrl(R.string.url_groupjoin));//添加群成员
		api.addParams("user_id", getUserId());
		api.addParams("group_id", groupId);
		api.addParams("member_ids", memberIds);

		VCRequest<CodeMessage> request = new VCRequest<CodeMessage>(context, api, listener,
				error, new CodeMessageParser2());

		RequestManager.doRequest(request, context);
	}

	/**
	 * Fills the identity fields one by one instead of calling addBaseParams. The subjects argument
	 * is sent under the group_ids key and users under user_ids, and the reply is parsed as a
	 * single FriendGroup.
	 */
	public static void createGroup(Context context, String subjects, String users, Listener<FriendGroup> listener,
			ErrorListener error, LocalProcessor<FriendGroup> lp) {
		VcomApi api = new VcomApi(getUrl(R.string.url_create_group));//根据条件创建群
		api.addParams("user_name", getUserName());
		api.addParams("device_type", getDeviceType());
		api.addParams("device_identifier", getDeviceIdentifier());
		api.addParams("time", getTime());
		api.addParams("school_id", getSchoolId());
		api.addParams("group_ids", subjects);
		api.addParams("user_ids", users);

		VCRequest<FriendGroup> request = new VCRequest<FriendGroup>(context, api, listener,
				error, new FriendGroupParser());
		request.setLocalProccessor(lp);
		RequestManager.doRequest(request, context);
	}

	/**
	 * 删除固定群通讯录
	 * @param context
	 * @param fixedGroupId
	 * @param listener
	 * @param error
	 */
	public static void removeGroupFromAddressBook(Context context, String fixedGroupId,
			Listener<CodeMessage> listener, ErrorListener error) {
		// Same two parameters as saveGroupToAddressBook, sent to the delete URL, so it also needs
		// a current user record.
		VcomApi api = new VcomApi(getUrl(R.string.url_groupdeletefromaddressbook));//删除通讯录群组
		api.addParams("user_id", UserDbUtil.getCurrentUser(context).getUserId());
		api.addParams("group_id", fixedGroupId);

		VCRequest<CodeMessage> request = new VCRequest<CodeMessage>(context, api, listener,
				error, new CodeMessageParser2());

		RequestManager.doRequest(request, context);
	}
	
	public static void deleteGroupMember(Context context, String groupId, String memberId, Listener<CodeMessage> listener, 
			ErrorListener error){
		// Removes one member per call. The acting user's id comes from the current user record and
		// the removed member's id goes under member_id.
		VcomApi api = new VcomApi(getUrl(R.string.url_group_deleteMember));//删除群成员接口
		api.addParams("user_id", UserDbUtil.getCurrentUser(context).getUserId());
		api.addParams("group_id", groupId);
		api.addParams("member_id", memberId);
		
		VCRequest<CodeMessage> request = new VCRequest<CodeMessage>(context, api, listener,
				error, new CodeMessageParser2());

		RequestManager.doRequest(request, context);
	}

	/**
	 * 解散群
	 * @param context
	 * @param groupId
	 * @param listener
	 * @param error
	 */
	public static void deleteGroup(Context context, String groupId, Listener<CodeMessage> listener, 
			ErrorListener error){
		// Sends only the current user's id and the group id; whether the dissolve succeeded is
		// reported in the parsed CodeMessage.
		VcomApi api = new VcomApi(getUrl(R.string.url_group_deleteGroup));//群管理者删除群接口
		api.addParams("user_id", UserDbUtil.getCurrentUser(context).getUserId());
		api.addParams("group_id", groupId);
		
		VCRequest<CodeMessage> request = new VCRequest<CodeMessage>(context, api, listener,
				error, new CodeMessageParser2());

		RequestManager.doRequest(request, context);
	}
	
	public static void renameGroup(Context context, String groupId, String newName, Listener<CodeMessage> listener, 
			ErrorListener error){
		// Uses CodeMessageParser, not the CodeMessageParser2 used by every other CodeMessage call
		// in this class. Identity comes from addBaseParams.
		VcomApi api = new VcomApi(getUrl(R.string.url_rename_group));//群改名接口
		addBaseParams(api);
		api.addParams("group_id", groupId);
		api.addParams("group_name", newName);
		
		VCRequest<CodeMessage> request = new VCRequest<CodeMessage>(context, api, listener,
				error, new CodeMessageParser());

		RequestManager.doRequest(request, context);
	}
	
	/**
	 * 成员主动退群
	 * @param context
	 * @param groupId
	 * @param listener
	 * @param error
	 */
	public static void quitGroup(Context context, String groupId, Listener<CodeMessage> listener, 
			ErrorListener error){
		// Sends the same user_id and group_id pair as deleteGroup, but to the quit URL.
		VcomApi api = new VcomApi(getUrl(R.string.url_group_quit));//成员主动退群接口
		api.addParams("user_id", UserDbUtil.getCurrentUser(context).getUserId());
		api.addParams("group_id", groupId);
		
		VCRequest<CodeMessage> request = new VCRequest<CodeMessage>(context, api, listener,
				error, new CodeMessageParser2());

		RequestManager.doRequest(request, context);
	}
}
