/*
 * Builds a FriendGroup from one group JSON object, reading every scalar field with optString and
 * the "members" array with parser2.FriendParser. It never returns null: parseable JSON always
 * yields a group, while malformed JSON is printed and rethrown as DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.parser2.FriendParser;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群组数据解析
 */
public class FriendGroupParser implements Parser {

	@Override
	public FriendGroup parse(String jsonString) throws DataParseError {
		try {
			JSONObject jObject = new JSONObject(jsonString);
			FriendGroup friendGroup = new FriendGroup();
			// optString stores an empty string for any missing key, so every field is set even
			// when the server leaves it out.
			friendGroup.setGroupId(jObject.optString("id"));
			friendGroup.setGroupName(jObject.optString("name"));
			friendGroup.setCreatorId(jObject.optString("creator_id"));
			friendGroup.setMembersCount(jObject.optString("members_count"));
			friendGroup.setCreatedAt(jObject.optString("created_at"));
			friendGroup.setSave(jObject.optString("save"));
			friendGroup.setSetName(jObject.optString("set_name"));
			friendGroup.setHeaderImageUrl(jObject
					.optString("header_image_url"));
			// The server's "group_type" key feeds setUserType.
			friendGroup.setUserType(jObject.optString("group_type"));
			friendGroup.setSchool_id(jObject.optString("school_id"));
			friendGroup.setClass_id(jObject.optString("class_id"));
			friendGroup.setGrade_id(jObject.optString("grade_id"));

			// Without "members" the friends list stays unset; with it, members keep array order.
			if (jObject.has("members")) {
				final JSONArray jsonArrayFriend = jObject
						.getJSONArray("members");
				Group<Friend> members = new Group<Friend>();
				FriendParser parser = new FriendParser();
				for (int i = 0; i < jsonArrayFriend.length(); i++) {
					JSONObject jsonObjectFriend = jsonArrayFriend
							.getJSONObject(i);
					Friend friend = parser.parseFriend(jsonObjectFriend);
					members.add(friend);
				}
				friendGroup.setFriends(members);
			}

			return friendGroup;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}

	}
}
