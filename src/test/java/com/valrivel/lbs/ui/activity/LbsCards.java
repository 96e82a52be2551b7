package com.valrivel.lbs.ui.activity;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

import java.util.List;

/**
 * The way a parent reaches the card and watch screens: from 我 (the tab activity MainActivity opens) through
 * 学生卡管理 and 学生考勤 to the card's map (a watch's AGDLbsActivity, a school card's GDLbsActivity), then by
 * the map's bottom bar and the screens after it.
 */
public final class LbsCards {

	private LbsCards() {
	}

	/**
	 * Presses from 我 → 学生卡管理 → 学生考勤 (the map) and on through the given views, each on the screen the
	 * press before opened once it has loaded; returns the last screen.
	 */
	public static Activity reach(AppRunner app, String... presses) throws Exception {
		app.start(app.intentFor(".activity.SettingActivity"));
		String[] path = new String[presses.length + 2];
		path[0] = "stucard_layout";
		path[1] = "set_attendence_layout";
		System.arraycopy(presses, 0, path, 2, presses.length);
		for (String id : path) {
			app.press(id);
			assertNotNull("nothing opened by " + id + ": " + app.lastToast(), app.next(15000));
			app.settle(1000); // the screen loads what it shows
		}
		return app.current();
	}

	/** The watch's settings (bar → 设置 → 参数设置) and a row of them. */
	static Activity watchParameter(AppRunner app, String row) throws Exception {
		return reach(app, "nav_settings", "params_set_rl", row);
	}

	/** The seven day views' labels, Sunday to Saturday, and whether each is drawn on (white text): "周日-周一+...". */
	static String days(AppRunner app) {
		StringBuilder b = new StringBuilder();
		for (String d : new String[] { "sun", "mon", "tues", "wed", "thur", "fri", "sat" }) {
			android.widget.TextView v = (android.widget.TextView) app.view("tv_" + d);
			b.append(v.getText()).append(v.getCurrentTextColor() == android.graphics.Color.WHITE ? "+" : "-");
		}
		return b.toString();
	}

	/** p_li's child s_liming: the school's card 29000001 (type 2). */
	static PingAnTongUserTable liMingCard() {
		PingAnTongUserTable t = new PingAnTongUserTable();
		t.setUserId("2001");
		t.setCardid("29000001");
		t.setCardname("李明");
		t.setCardtype(2);
		return t;
	}

	/** Opens an LBS screen that no screen of the app opens (FamilyNumActivity) for a card. */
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
