/*
 * Reads the normal_friends array into a Group of Friend through FriendParser. parse returns it
 * wrapped as the only element of a Group of ApplicationEntity.
 */
package com.ralnodor.hdketang.parser2;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 普通好友解析器，结果为只含一个好友列表的集合
 */
public class NormalFriendsParser extends BaseJsonParser {

	private Group<FriendGroup> parseFriendGroups(JSONObject responseJson){
		Group<FriendGroup> groups = null;

			try {
				groups = new Group<FriendGroup>();
				FriendGroupParser parser = new FriendGroupParser();
				JSONArray groupsArray = responseJson.getJSONArray("groups");
				for (int j = 0; j < groupsArray.length(); j++) {
					JSONObject friendGroupJsonObject = groupsArray.getJSONObject(j);
					groups.add(parser.parseFriendGroup(friendGroupJsonObject));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		return groups;
	}

	/**
	 * If normal_friends is missing or is not an array, getJSONArray throws and the empty list is
	 * returned. A bad entry stops the loop but keeps the friends read before it.
	 */
	private Group<Friend> parseFriends(JSONObject responseJson) {

		Group<Friend> friends=null;
		try {
			friends = new Group<Friend>();
			FriendParser parser = new FriendParser();
			JSONArray normal_friendsArray = responseJson
					.getJSONArray("normal_friends");
			for (int j = 0; j < normal_friendsArray.length(); j++) {
				JSONObject friendJsonObject = normal_friendsArray
						.getJSONObject(j);
				friends.add(parser.parseFriend(friendJsonObject));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return friends;
	}



	@Override
	public ApplicationEntity parse(JSONObject responseBody) {
		return parseGroups(responseBody);
	}

	/**
	 * parseFriends catches its own errors and never returns null. The result therefore holds
	 * exactly one element, the friends list, which is empty when normal_friends is missing.
	 */
	public Group<ApplicationEntity> parseGroups(JSONObject responseJson) {

		Group<ApplicationEntity> groups = null;

		try {
			groups = new Group<ApplicationEntity>();
			groups.add(parseFriends(responseJson));

		} catch (Exception e) {
			e.printStackTrace();
			groups = null;
		}
		return groups;
	}
}
