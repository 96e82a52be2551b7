/*
 * Converts the "users_profile" array of a JSON response into a list of Friend, handing each array
 * element to FriendParser.parseFriend. parse delegates to parseFriends, and any exception is
 * wrapped in DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.parser2.FriendParser;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 好友列表解析
 */
public class FriendListParser implements Parser {

    public FriendListParser() {
    }

    @Override
    public Object parse(String response) throws DataParseError {
        return parseFriends(response);
    }

    public List<Friend> parseFriends(String response) throws DataParseError {
        // Null when "users_profile" is missing; an empty array gives an empty list.
        List<Friend> friends = null;

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("users_profile")) {
                friends = new ArrayList<Friend>();
                // One FriendParser instance is reused for every element. Friends keep array order,
                // and whatever parseFriend returns is added as is.
                FriendParser factory = new FriendParser();
                JSONArray jsonArray = jsonObject.getJSONArray("users_profile");
                for (int position = 0; position < jsonArray.length(); position++) {
                    Friend friend = factory.parseFriend(jsonArray.getJSONObject(position));
                    friends.add(friend);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return friends;
    }
}
