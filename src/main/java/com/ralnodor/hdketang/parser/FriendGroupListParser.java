/*
 * Maps the "groups" array of a JSON response to a Group of FriendGroup, passing each element to
 * parseFriendGroup of parser2.FriendGroupParser. Returns null when "groups" is missing.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.parser2.FriendGroupParser;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * 群组列表解析
 */
public class FriendGroupListParser implements Parser {

    @Override
    public Group<FriendGroup> parse(String jsonString) throws DataParseError {
        try {
            JSONObject jo = new JSONObject(jsonString);
            Group<FriendGroup> userGroups = null;
            // One parser instance is reused for every element; an empty array yields an empty
            // Group rather than null.
            if (jo.has("groups")) {
                JSONArray jsonArrayGroup = jo.getJSONArray("groups");
                FriendGroupParser parser = new FriendGroupParser();
                userGroups = new Group<FriendGroup>();
                for (int i = 0; i < jsonArrayGroup.length(); i++) {
                    JSONObject jsonObjectGroup = jsonArrayGroup
                            .getJSONObject(i);
                    FriendGroup userGroup = parser
                            .parseFriendGroup(jsonObjectGroup);
                    userGroups.add(userGroup);
                }
            }
            return userGroups;
        } catch (JSONException e) {
            throw new DataParseError(e);
        }
    }
}
