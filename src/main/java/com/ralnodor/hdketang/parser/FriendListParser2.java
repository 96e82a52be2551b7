/*
 * Converts the "users_profile" array of a response into a Group of Friend, calling parseFriend of
 * parser2.FriendParser once per element, in array order. The result is null when the key is absent
 * and empty when the array is empty. Failures are printed and rethrown as DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.parser2.FriendParser;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p/>
 * 获取好友群组列表数据解析
 */
public class FriendListParser2 implements Parser {

    @Override
    public Group<Friend> parse(String jsonString) throws DataParseError {
        Group<Friend> friendGroup = null;
        try {
            JSONObject jObject = new JSONObject(jsonString);
            if (jObject.has("users_profile")) {
                friendGroup = new Group<Friend>();
                // One parser instance serves every element, and whatever parseFriend returns is
                // added unchecked.
                FriendParser factory = new FriendParser();
                JSONArray dataJSONArray = jObject.getJSONArray("users_profile");

                for (int i = 0; i < dataJSONArray.length(); i++) {
                    JSONObject friendsProFileJsonObject = dataJSONArray.getJSONObject(i);
                    Friend friend = factory.parseFriend(friendsProFileJsonObject);
                    friendGroup.add(friend);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return friendGroup;
    }

}
