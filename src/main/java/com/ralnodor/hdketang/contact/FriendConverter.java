package com.ralnodor.hdketang.contact;

import com.google.gson.Gson;
import com.ralnodor.hdketang.entity.Friend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 关联账号列表 → 可登录的账号: the accounts linked to one name or mobile, as the chooser shows them.
 * Entries that are not yet Friend objects (read from JSON without their type) are converted; entries
 * without a register name are dropped, and an account that appears twice is kept once, first place wins.
 */
public class FriendConverter {

	private final Gson gson = new Gson();

	public List<Friend> convert(List<?> friends) {
		if (friends == null) {
			return null;
		}
		Map<String, Friend> accounts = new LinkedHashMap<String, Friend>();
		for (Object item : friends) {
			Friend friend = item instanceof Friend ? (Friend) item : item == null ? null
					: gson.fromJson(gson.toJsonTree(item), Friend.class);
			if (friend == null || friend.getRegisterName() == null || friend.getRegisterName().trim().length() == 0) {
				continue;
			}
			if (!accounts.containsKey(friend.getRegisterName())) {
				accounts.put(friend.getRegisterName(), friend);
			}
		}
		return new ArrayList<Friend>(accounts.values());
	}
}
