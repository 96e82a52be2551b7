/*
 * Builds a Friend from a JSON object. The fields come from a nested profile object when one is
 * present and from the object itself otherwise.
 */
package com.ralnodor.hdketang.parser2;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.Friend;

import org.json.JSONObject;

/**
 * 好友资料解析器
 */
public class FriendParser extends BaseJsonParser {

	/**
	 * Every field uses optString, so an absent key becomes "". The key user_type maps to setType,
	 * sex maps to setGender, and name maps to the register name, while real_name keeps its own
	 * field.
	 */
	private Friend parseFriendProfile(JSONObject profile) {
		Friend friend = null;
			try {
				friend = new Friend();
				friend.setSchool_id(profile.optString("school_id"));
				friend.setType(profile.optString("user_type"));
				friend.setUserId(profile.optString("id"));
				friend.setGender(profile.optString("sex"));
				friend.setRealName(profile.optString("real_name"));
				friend.setRegisterName(profile.optString("name"));
				friend.setHeader_image_url(profile.optString("header_image_url"));
				friend.setMobile(profile.optString("mobile"));
				friend.setSign(profile.optString("sign"));
				friend.setChildren_account(profile.optString("children_account"));
				
			} catch (Exception e) {
				e.printStackTrace();
				friend = null;
			}
	
		return friend;
	}

	@Override
	public ApplicationEntity parse(JSONObject responseBody) {
		return parseFriend(responseBody);
	}

	public Friend parseFriend(JSONObject response) {
		Friend friend = null;
		try {

			// If the profile value is not a JSON object, getJSONObject throws and the method
			// returns null. It does not fall back to reading the outer object.
			if (response.has("profile")) {
				friend = parseFriendProfile(response.getJSONObject("profile"));
			} else {
				// 如果没有profile段的直接解析
				friend = parseFriendProfile(response);
			}

		} catch (Exception e) {
			e.printStackTrace();
			friend = null;
		}

		return friend;
	}
}
