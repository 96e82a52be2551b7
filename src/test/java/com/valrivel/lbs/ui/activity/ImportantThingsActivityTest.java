/*
 * Signs in as p_chen, opens the event-reminder row under the watch's parameters, adds one event in
 * the editor, checks the request the server received, then walks the same path again and opens the
 * listed event. Each pass goes through LbsCards.reach, so the reloaded screen shows the events the
 * server now holds.
 */
package com.valrivel.lbs.ui.activity;

import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Important-event reminders: an event added with a future date goes to the server under the next
 * index, and the list loaded again shows it and opens it for editing.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportantThingsActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void addedEventIsSentAndListed() throws Exception {
		SchoolServer server = AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("p_chen", "654321");
		LbsCards.watchParameter(app, "imthings_set_rl");
		// A visible empty-list hint shows the card has no events yet, which is why the new event's
		// index below is "0".
		assertEquals(View.VISIBLE, app.view("events_nothing").getVisibility());

		app.press("iv_addevents");
		assertNotNull(app.next(15000));
		app.type("et_event_title", "家长会");
		app.type("et_add_eventcontent", "下午三点在学校开家长会");
		// Next year keeps the date in the future whatever today is; DatePicker months count from
		// zero, so 2 means March and is sent as "03".
		int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
		((DatePicker) app.view("event_datePicker")).updateDate(nextYear, 2, 15);
		app.press("btn_setting_right2");
		app.settle(1500);
		java.util.Map<String, String> sent = LbsCards.last(server, "/lbs/pqv1/setting/event_notify/update");
		assertEquals("0", sent.get("index"));
		assertEquals(String.valueOf(nextYear), sent.get("year"));
		assertEquals("03", sent.get("month"));
		assertEquals("家长会", sent.get("title"));

		// A fresh walk to the row, not the finished editor's return, loads the list again from the
		// server.
		LbsCards.watchParameter(app, "imthings_set_rl");
		assertEquals(View.GONE, app.view("events_nothing").getVisibility());
		ListView list = (ListView) app.view("lv_importthingslist");
		assertEquals(1, list.getAdapter().getCount());
		// A null view is passed because only the position is needed to open the editor.
		list.performItemClick(null, 0, 0);
		assertTrue("no event editor", app.next(3000) instanceof ModifyEventsActivity);
		assertEquals("家长会", ((TextView) app.view("et_event_title")).getText().toString());
	}
}
