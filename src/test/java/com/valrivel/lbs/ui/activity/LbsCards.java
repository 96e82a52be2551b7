package com.valrivel.lbs.ui.activity;

import android.content.Intent;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

import java.util.List;

/**
 * The seed's cards as the LBS screens receive them (extra "student"), for the tests of the card and watch
 * setting screens, which the bottom bars of the map screens open.
 */
final class LbsCards {

	private LbsCards() {
	}

	/** p_li's child s_liming: the school's card 29000001 (type 2). */
	static PingAnTongUserTable liMingCard() {
		return card("2001", "29000001", "李明", 2);
	}

	/** p_chen's child s_chenhong: a watch (type 5), numbered by the stand-in 86 + the student's id. */
	static PingAnTongUserTable chenHongWatch() {
		return card("2002", "860000000003002", "陈红", 5);
	}

	private static PingAnTongUserTable card(String userId, String cardId, String name, int type) {
		PingAnTongUserTable t = new PingAnTongUserTable();
		t.setUserId(userId);
		t.setCardid(cardId);
		t.setCardname(name);
		t.setCardtype(type);
		return t;
	}

	/** Opens an LBS screen of the app for a card, as the card's settings menu does. */
	static void open(AppRunner app, Class<?> screen, PingAnTongUserTable card) throws Exception {
		Intent intent = app.intentFor(screen.getName()).putExtra("student", card);
		app.start(intent);
	}

	/** The parameters of the last request to a path, or null when none came. */
	static java.util.Map<String, String> last(SchoolServer server, String path) {
		List<SchoolServer.Posted> list = server.posted(path);
		return list.isEmpty() ? null : list.get(list.size() - 1).params;
	}
}
