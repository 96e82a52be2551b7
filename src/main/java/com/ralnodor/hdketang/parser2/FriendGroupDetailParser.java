/*
 * Builds one FriendGroup from a group detail object, copying each scalar field only when its key
 * is present. The members array is parsed into a Group of Friend through FriendParser. A missing
 * key leaves that field at its FriendGroup default, whereas FriendGroupParser sets every field
 * with optString.
 */
package com.ralnodor.hdketang.parser2;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 组详情解析器
 */
public class FriendGroupDetailParser extends BaseJsonParser {

    /**
     * Replaced by a new FriendGroup on each call, so a group returned earlier is not changed by
     * later calls.
     */
    private FriendGroup group;

    @Override
    public ApplicationEntity parse(JSONObject responseBody) {
        return parseFriendGroupDetail(responseBody);
    }

    public FriendGroup parseFriendGroupDetail(JSONObject response) {
        try {
            // The group is created before any key is read, so a response with none of the keys
            // still yields an empty FriendGroup rather than null.
            group = new FriendGroup();
            if (response.has("id")) {
                group.setGroupId(response.getString("id"));
            }

            if (response.has("school_id")) {
                group.setSchool_id(response.getString("school_id"));
            }

            // The group_type value is stored through setUserType.
            if (response.has("group_type")) {
                group.setUserType(response.getString("group_type"));
            }

            if (response.has("class_id")) {
                group.setClass_id(response.getString("class_id"));
            }

            if (response.has("grade_id")) {
                group.setGrade_id(response.getString("grade_id"));
            }

            if (response.has("name")) {
                group.setGroupName(response.getString("name"));
            }
            if (response.has("creator_id")) {
                group.setCreatorId(response.getString("creator_id"));
            }
            if (response.has("members_count")) {
                group.setMembersCount(response.getString("members_count"));
            }
            if (response.has("created_at")) {
                group.setCreatedAt(response.getString("created_at"));
            }
            if (response.has("save")) {
                group.setSave(response.getString("save"));
            }
            if (response.has("set_name")) {
                group.setSetName(response.getString("set_name"));
            }
            if (response.has("header_image_url")) {
                group.setHeaderImageUrl(response.getString("header_image_url"));
            }

            if (response.has("members")) {
                // getJSONArray throws if members is not an array, and getJSONObject throws for an
                // entry that is not an object. The catch then returns the group with the scalar
                // fields set so far but with no members, because setFriends runs only after the
                // whole loop.
                JSONArray friendsJson = response.getJSONArray("members");
                Group<Friend> friends = new Group<Friend>();
                FriendParser parser = new FriendParser();
                for (int i = 0; i < friendsJson.length(); i++) {
                    JSONObject friendJson = friendsJson.getJSONObject(i);
                    // parseFriend returns null for an entry whose profile value is not an object,
                    // so the list can hold null elements.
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
