/*
 * Builds one FriendGroup from a group-detail JSON object. Each optional field is copied only when
 * its key is present, and the "members" array is parsed into Friend entries with
 * parser2.FriendParser. Unlike FriendGroupParser, absent keys leave their setters uncalled rather
 * than storing empty strings. Any failure is printed and rethrown as DataParseError.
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
 * <p/>
 * 群组详细信息解析
 */
public class FriendGroupDetailParser implements Parser {

	@Override
	public FriendGroup parse(String jsonString) throws DataParseError {
		FriendGroup friendGroup = null;
		try {
			JSONObject jObject = new JSONObject(jsonString);
			// The "id" key is the gate: without it the method returns null at once and no other
			// field is read.
			if (jObject.has("id")) {
				friendGroup = new FriendGroup();
				friendGroup.setGroupId(jObject.getString("id"));
			} else {
				return friendGroup;
			}
			if (jObject.has("school_id")) {
				friendGroup.setSchool_id(jObject.getString("school_id"));
			}
			if (jObject.has("class_id")) {
				friendGroup.setClass_id(jObject.getString("class_id"));
			}
			if (jObject.has("grade_id")) {
				friendGroup.setGrade_id(jObject.getString("grade_id"));
			}
			if (jObject.has("name")) {
				friendGroup.setGroupName(jObject.getString("name"));
			}
			if (jObject.has("creator_id")) {
				friendGroup.setCreatorId(jObject.getString("creator_id"));
			}
			if (jObject.has("members_count")) {
				friendGroup
						.setMembersCount(jObject.getString("members_count"));
			}
			if (jObject.has("created_at")) {
				friendGroup.setCreatedAt(jObject.getString("created_at"));
			}
			if (jObject.has("save")) {
				friendGroup.setSave(jObject.getString("save"));
			}
			if (jObject.has("set_name")) {
				friendGroup.setSetName(jObject.getString("set_name"));
			}
			if (jObject.has("header_image_url")) {
				friendGroup.setHeaderImageUrl(jObject
						.getString("header_image_url"));
			}
			// Members are added in array order. The member list is set only when the key exists,
			// so a group without "members" gets no setFriends call.
			if (jObject.has("members")) {
				final JSONArray jsonArrayFriend = jObject
						.getJSONArray("members");
				Group<Friend> members = new Group<Friend>();
				FriendParser parser = new FriendParser();
				for (int i = 0; i < jsonArrayFriend.length(); i++) {
					JSONObject jsonObjectFriend = jsonArrayFriend
							.getJSONObject(i);
					// Each element goes through parseFriend of the parser2 FriendParser, and
					// whatever it returns is added unchecked.
					Friend friend = parser.parseFriend(jsonObjectFriend);
					members.add(friend);
				}
				friendGroup.setFriends(members);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
		return friendGroup;
	}
}
