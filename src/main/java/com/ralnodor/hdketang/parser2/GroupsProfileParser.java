/*
 * Reads the groups array nested at groups_profile.groups into a Group of FriendGroup, parsing each
 * entry with FriendGroupParser.
 */
package com.ralnodor.hdketang.parser2;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全部组资料解析器
 */
public class GroupsProfileParser extends BaseJsonParser {

	/**
	 * This field is not reset between calls. A response without groups_profile or its groups array
	 * returns this parser's previous list, or null on the first call.
	 */
	private Group<FriendGroup> groups;

	@Override
	public ApplicationEntity parse(JSONObject responseBody) {
		return parseGroupsProfile(responseBody);
	}

	public Group<FriendGroup> parseGroupsProfile(JSONObject response) {
		
		try {
			if (response.has("groups_profile")) {
				JSONObject groupsProfileJson = response
						.getJSONObject("groups_profile");

				if (groupsProfileJson.has("groups")) {
					JSONArray groupsArray = groupsProfileJson
							.getJSONArray("groups");
					FriendGroupParser parser = new FriendGroupParser();
					groups = new Group<FriendGroup>();
					for (int j = 0; j < groupsArray.length(); j++) {
						JSONObject friendGroupJsonObject = groupsArray
								.getJSONObject(j);
						groups.add(parser
								.parseFriendGroup(friendGroupJsonObject));
					}
				}
			}
		} catch (Exception e) {
			// A failing entry is only logged. The partly filled list, holding the groups read
			// before it, is still returned.
			e.printStackTrace();
		}
		
		return groups;
	}

}
