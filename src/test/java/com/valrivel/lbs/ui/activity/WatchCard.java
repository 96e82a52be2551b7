package com.valrivel.lbs.ui.activity;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

/** The card row the watch screens get as their "student" extra, for the signed-in parent. */
final class WatchCard {

	private WatchCard() {
	}

	static PingAnTongUserTable of(AppRunner app, String cardId, String name) {
		PingAnTongUserTable t = new PingAnTongUserTable();
		t.setUserId(UserDbUtil.getCurrentUser(app.current()).getUserId());
		t.setCardid(cardId);
		t.setCardname(name);
		t.setCardtype(5);
		return t;
	}
}
