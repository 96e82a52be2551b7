package com.ralnodor.hdketang.parser2;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 组列表解析器
 */
public class FriendGroupListParser extends BaseJsonParser {

    private Group<FriendGroup> groups;

    @Override
    public ApplicationEntity parse(JSONObject responseBody) {
        return parseFriendGroupList(responseBody);
    }

    /**
     * groups is a field. When the response has no groups key, null is returned.
     */
    public Group<FriendGroup> parseFriendGroupList(JSONObject response) {

        groups = null;
        try {
            if (response.has("groups")) {
                JSONArray groupsArray = response.getJSONArray("groups");
                FriendGroupParser parser = new FriendGroupParser();
                // The list is created before the loop; a bad entry discards it and null is
                // returned.
                groups = new Group<FriendGroup>();
                for (int j = 0; j < groupsArray.length(); j++) {
                    JSONObject friendGroupJsonObject = groupsArray.getJSONObject(j);
                    groups.add(parser.parseFriendGroup(friendGroupJsonObject));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            groups = null;
        }

        return groups;
    }

}
