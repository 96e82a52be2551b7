/*
 * Parses a friend list stored under a friends array or a data array into a Group of Friend,
 * reading each entry with FriendParser.
 */
package com.ralnodor.hdketang.parser2;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 好友列表解析器
 */
public class FriendListParser extends BaseJsonParser {

	private Group<Friend> friends;

	@Override
	public ApplicationEntity parse(JSONObject responseBody) {
		return parseFriendList(responseBody);
	}

	/**
	 * With neither key present, or when parsing fails, null is returned.
	 */
	public Group<Friend> parseFriendList(JSONObject response) {
		// Reset on each call so a response without either key does not return the previous call's
		// list.
		friends = null;

		try {
			if (response.has("friends")) {
				friends = new Group<Friend>();
				FriendParser parser = new FriendParser();
				JSONArray newFriendsJsons = response.getJSONArray("friends");
				for (int index = 0; index < newFriendsJsons.length(); index++) {
					friends.add(parser.parseFriend(newFriendsJsons
							.getJSONObject(index)));
				}

			}
		
			// This check runs after the friends block. When both keys are present, the data list
			// replaces the friends list and only the data entries are returned.
			if (response.has("data")) {
				friends = new Group<Friend>();
				FriendParser parser = new FriendParser();
				JSONArray newFriendsJsons = response.getJSONArray("data");
				for (int index = 0; index < newFriendsJsons.length(); index++) {
					friends.add(parser.parseFriend(newFriendsJsons
							.getJSONObject(index)));
				}

			}
		
		} catch (Exception e) {
			e.printStackTrace();
			friends = null;
		}
		return friends;
	}


	
}
