/*
 * Forwards each request method to one ApiClient whose address is AppConfig.backupHost on port 80,
 * adding almost no logic of its own. getInstance builds a new facade and a new client on every
 * call, and the static instance field keeps only the latest one. Each public instance method
 * passes its arguments unchanged, in the same order, to the ApiClient method of the same name and
 * returns that result. Only login and fetchFriendGroup handle exceptions: login logs and rethrows
 * three exception types, and fetchFriendGroup rethrows anything the client throws without
 * declaring checked exceptions.
 */
package com.ralnodor.hdketang.api;

import android.content.Context;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.SnSendmessagelog;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.entity.Version;
import com.ralnodor.hdketang.exception.BusinessException;
import com.ralnodor.hdketang.exception.ResultException;
import com.ralnodor.hdketang.util.AppConfig;

import java.io.IOException;

/**
 * Api门面
 */
public class ApiFacade {
	/**
	 * Both host constants read AppConfig.backupHost, so the primary and secondary pairs name the
	 * same server. Ports are strings because createClient joins them into a "host:port" address.
	 */
	public static final String primaryHost = AppConfig.backupHost;
	public static final String primaryPort = "80";
	public static final String secondaryHost = AppConfig.backupHost;
	public static final String secondaryPort = "80";
	/**
	 * Holds only the most recently built facade; getInstance overwrites it on each call and never
	 * returns an earlier one.
	 */
	private static ApiFacade instance;
	/**
	 * The single ApiClient that every request method forwards to. It is set once in the
	 * constructor.
	 */
	private ApiClient client;

	private ApiFacade(ApiClient client) {
		this.client = client;
	}

	/**
	 * There is no caching. Two calls return two distinct facades with two distinct clients, and
	 * instance then refers to the second. Each client is created with a null etag.
	 */
	public static ApiFacade getInstance(Context context) {
		instance = null;
		instance = new ApiFacade(createClient(null));
		return instance;
	}

	/**
	 * 主Client
	 * 
	 * @param etag
	 *            etag，可选
	 */
	public static final ApiClient createClient(String etag) {
		// With port "80" the client receives "<backupHost>:80" as its host. The etag, which may be
		// null, is passed straight to the ApiClient constructor.
		return newClient(primaryHost + ":" + primaryPort, etag);
	}

	/**
	 * 构造client
	 */
	private static final ApiClient newClient(String host, String etag) {
		return new ApiClient(host, etag);
	}

	/**
	 * The plain and WithDetail variants here and below differ only by an extra trailing argument,
	 * usually accessToken, which is handed on in the same position.
	 */
	public CodeMessage submitCode(String content, String clientIdentifier) {
		return client.submitCode(content, clientIdentifier);
	}

	

	public CodeMessage submitCodeWithDetail(String content, String clientIdentifier, String accessToken) {
		return client.submitCodeWithDetail(content, clientIdentifier, accessToken);
	}

	/**
	 * The catch also covers checked exceptions from the client. sneakyThrow rethrows the same
	 * object, so callers see the client's original exception even though this method declares
	 * none.
	 */
	public FriendGroup fetchFriendGroup(String clientIdentifier, String accessToken, String groupId, String schoolId,
			String gradeId, String type) {
		try {
			return client.fetchFriendGroup(clientIdentifier, accessToken, groupId, schoolId, gradeId, type);
		} catch (Throwable thrown) {
			// 原样抛出异常，不声明受检异常
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Context comes first here and in fetchJoinedGroups and fetchManagedGroups. userType and
	 * signature follow the user id in the order the client expects.
	 */
	public Group<FriendGroup> fetchFriendGroups(Context context, String clientIdentifier, String accessToken, String userId,
			String userType, String signature) {
		return client.fetchFriendGroups(context, clientIdentifier, accessToken, userId, userType, signature);
	}

	/**
	 * ResultException from the client is declared and passed on without a catch, so callers must
	 * handle it.
	 */
	public Group<Friend> fetchFriends(String clientIdentifier, String accessToken, String userId, String signature) throws ResultException {
		return client.fetchFriends(clientIdentifier, accessToken, userId, signature);
	}

	public Group<SnSendmessagelog> fetchSentMessageLogs(String clientIdentifier, String accessToken, String userId,
			String p2pSyncAt, String groupSyncAt) {
		return client.fetchSentMessageLogs(clientIdentifier, accessToken, userId, p2pSyncAt, groupSyncAt);
	}

	/**
	 * Context is the last argument here, unlike the group lookups, which take it first.
	 */
	public User login(String clientIdentifier, String username, String password, Context context)
			throws BusinessException, IOException {
		try {
			return this.client.login(clientIdentifier, username, password,context);
		} catch (ResultException e) {
			e.printStackTrace();
			throw e;
		} catch (BusinessException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	public User updateUserProfile(String clientIdentifier, String accessToken, String userId, String token,
			String easemobUserName, String headerImagePath, String name, String sign) {
		return client.updateUserProfile(clientIdentifier, accessToken, userId, token, easemobUserName, headerImagePath, name, sign);
	}

	public CodeMessage removeEntry(String clientIdentifier, String accessToken) {
		return client.removeEntry(clientIdentifier, accessToken);
	}

	public CodeMessage removeEntryWithDetail(String clientIdentifier, String accessToken, String addtionalParams) {
		return client.removeEntryWithDetail(clientIdentifier, accessToken, addtionalParams);
	}

	/**
	 * The additional parameter string comes first here, while removeEntryOf starts with
	 * clientIdentifier. The client receives each order exactly as written.
	 */
	public CodeMessage removeEntryAt(String addtionalParamsString, String clientIdentifier, String signature,
			String uri) {
		return client.removeEntryAt(addtionalParamsString, clientIdentifier, signature, uri);
	}

	public CodeMessage removeEntryOf(String clientIdentifier, String accessToken, String uri, String addtionalParams1,String addtionalParams2) {
		return client.removeEntryOf(clientIdentifier, accessToken, uri, addtionalParams1,addtionalParams2);
	}

	public Group<FriendGroup> fetchJoinedGroups(Context context, String clientIdentifier, String accessToken, String userId,
			String userType, String signature) {
		return client.fetchJoinedGroups(context, clientIdentifier, accessToken, userId, userType, signature);
	}

	public Version fetchVersion(String clientIdentifier) {
		return client.fetchVersion(clientIdentifier);
	}

	public CodeMessage updateEntry(String addtionalParamsString, String clientIdentifier) {
		return client.updateEntry(addtionalParamsString, clientIdentifier);
	}

	public CodeMessage updateEntryWithDetail(String addtionalParamsString, String clientIdentifier,
			String accessToken) {
		return client.updateEntryWithDetail(addtionalParamsString, clientIdentifier, accessToken);
	}

	public CodeMessage updateEntryAt(String addtionalParamsString, String clientIdentifier, String signature,
			String uri) {
		return client.updateEntryAt(addtionalParamsString, clientIdentifier, signature, uri);
	}

	public CodeMessage updateEntryOf(String clientIdentifier, String accessToken, String uri,
			String addtionalParamsString1, String addtionalParamsString2) {
		return client.updateEntryOf(clientIdentifier, accessToken, uri, addtionalParamsString1, addtionalParamsString2);
	}

	public Group<FriendGroup> fetchManagedGroups(Context context, String clientIdentifier, String accessToken, String userId,
			String userType, String signature) {
		return client.fetchManagedGroups(context, clientIdentifier, accessToken, userId, userType, signature);
	}

	public User fetchUser(String clientIdentifier) {
		return client.fetchUser(clientIdentifier);
	}
	
	public CodeMessage deleteItem(String clientIdentifier, String accessToken) {
		return client.deleteItem(clientIdentifier, accessToken);
	}

	public CodeMessage deleteItemOf(String clientIdentifier, String accessToken, String uri,
			String addtionalParamsString1, String addtionalParamsString2) {
		return client.deleteItemOf(clientIdentifier, accessToken, uri, addtionalParamsString1, addtionalParamsString2);
	}

	/**
	 * The order is target user id, friend id, access token, then client identifier. This differs
	 * from most methods here, which start with clientIdentifier or a parameter string.
	 */
	public Friend fetchFriendById(String targetUserId, String friendId, String accessToken, String clientIdentifier) throws ResultException {
		return client.fetchFriendById(targetUserId,friendId,accessToken,clientIdentifier);
	}

	public User fetchUserById(String clientIdentifier, String accessToken,String id) {
		return client.fetchUserById(clientIdentifier,accessToken,id);
	}

	public CodeMessage checkStatus(String addtionalParamsString, String clientIdentifier) {
		return client.checkStatus(addtionalParamsString, clientIdentifier);
	}
	
	public User fetchUserByIds(String addtionalParamsString, String clientIdentifier,String addtionalParamsString1) {
		return client.fetchUserByIds(addtionalParamsString, clientIdentifier, addtionalParamsString1);
	}

	public Group<FriendGroup> fetchGroupsByIds(String addtionalParamsString, String clientIdentifier,
			String accessToken, String addtionalParamsstring1) {
		return client.fetchGroupsByIds(addtionalParamsString, clientIdentifier, accessToken, addtionalParamsstring1);
	}

	public FriendGroup createGroup(String addtionalParamsString, String clientIdentifier,String uri, String addtionalParamsString1, String accessToken) {
		return client.createGroup(addtionalParamsString,  clientIdentifier,uri, addtionalParamsString1,accessToken) ;
	}

	public CodeMessage sendMessage(String addtionalParams, String clientIdentifier, String uri, String accessToken) {
		return client.sendMessage(addtionalParams, clientIdentifier, uri, accessToken);
	}

	public CodeMessage sendMessageWithAttachment(String addtionalParamsString, String clientIdentifier, String accessToken,
			String addtionalParamsStrings1, String addtionalParamsString2) {
		return client.sendMessageWithAttachment(addtionalParamsString, clientIdentifier, accessToken, addtionalParamsStrings1, addtionalParamsString2);

	}

	public CodeMessage joinGroup(String targetUserId, String friendGroupId, String clientId, String accessToken) {
		return client.joinGroup(targetUserId, friendGroupId, clientId, accessToken);
	}

	/**
	 * ResultException from the client is declared here, so callers must catch it.
	 */
	public FriendGroup updateGroup(String groupId, String addtionalParamsString, String clientIdentifier, String uri,
			String addtionalParamsString1) throws ResultException {
		return client.updateGroup(groupId, addtionalParamsString, clientIdentifier, uri, addtionalParamsString1);
	}

	public User findUser(String addtionalParamsString, String clientIdentifier, String accessToken,
			String addtionalParams) {
		return client.findUser(addtionalParamsString, clientIdentifier, accessToken, addtionalParams);
	}

	public Friend addFriend(String addtionalParamsString, String clientIdentifier, String accessToken,
			String addtionalParamsStrings1, String addtionalParamsString2) {
		return client.addFriend(addtionalParamsString, clientIdentifier, accessToken, addtionalParamsStrings1, addtionalParamsString2);
	}

	public Group<ApplicationEntity> fetchApplications(String addtionalParamsString, String clientIdentifier, String accessToken,
			String addtionalParamsStrings1) {
		return client.fetchApplications(addtionalParamsString, clientIdentifier, accessToken, addtionalParamsStrings1);
	}

	public Friend fetchFriendRequest(String addtionalParamsString, String clientIdentifier, String accessToken,
			String addtionalParamsstring1) {
		return client.fetchFriendRequest(addtionalParamsString, clientIdentifier, accessToken, addtionalParamsstring1);
	}

	/**
	 * At the call site the compiler infers T as RuntimeException, so no throws clause is needed
	 * there. The cast is unchecked and erased, so at run time the original Throwable is thrown as
	 * is. It always throws, and the RuntimeException return type exists only so callers can write
	 * throw sneakyThrow(...).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
