/*
 * Maps one group JSON object onto a FriendGroup, using optString for every scalar field. An
 * optional members array is then parsed into Friend objects with FriendParser.
 * FriendGroupListParser, GroupsProfileParser and NormalFriendsParser call parseFriendGroup once
 * per entry of a groups array.
 */
package com.ralnodor.hdketang.parser2;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 组解析器
 */
public class FriendGroupParser extends BaseJsonParser {

    private FriendGroup group;

    @Override
    public ApplicationEntity parse(JSONObject responseBody) {
        return parseFriendGroup(responseBody);
    }

    public FriendGroup parseFriendGroup(JSONObject response) {

        try {
            group = new FriendGroup();
            // optString returns "" for a missing key, so every field is assigned. Absent keys
            // become empty strings rather than keeping the FriendGroup defaults.
            group.setGroupId(response.optString("id"));
            group.setGroupName(response.optString("name"));
            group.setCreatorId(response.optString("creator_id"));
            group.setMembersCount(response.optString("members_count"));
            group.setCreatedAt(response.optString("created_at"));
            group.setSave(response.optString("save"));
            group.setSetName(response.optString("set_name"));
            group.setHeaderImageUrl(response.optString("header_image_url"));
            group.setUserType(response.optString("group_type"));
            group.setSchool_id(response.optString("school_id"));
            group.setClass_id(response.optString("class_id"));
            group.setGrade_id(response.optString("grade_id"));
            // These two values go straight into public fields instead of through setters.
            group.teacher_in_charge = response.optString("teacher_in_charge");
            group.yjt_group_id = response.optString("yjt_group_id");

            // Only this block can throw. A non-array members value or a non-object entry stops it,
            // and the group is returned with its scalar fields set but with no friends list.
            if (response.has("members")) {
                JSONArray friendsJson = response.getJSONArray("members");
                Group<Friend> friends = new Group<Friend>();
                FriendParser parser = new FriendParser();
                for (int i = 0; i < friendsJson.length(); i++) {
                    JSONObject friendJson = friendsJson.getJSONObject(i);
                    friends.add(parser.parseFriend(friendJson));
                }
                group.setFriends(friends);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return group;
    }


}
