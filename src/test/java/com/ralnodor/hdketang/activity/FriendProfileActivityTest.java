package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * View a contact and call or chat: the
 * profile shows the name and number, the phone button opens the dialer with the number, and "发消息" opens the
 * chat with the contact; the chat's info page leads back to the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendProfileActivityTest {

	private AppRunner app;

	@Before
	public void setUp() {
		app = new AppRunner(false);
	}

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void profileDialsAndOpensTheChat() throws Exception {
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_wang", "123456");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// 陈刚家长 (2003) is in class 2, where the teacher also teaches; a contact looked up by id
		Activity profile = app.start(app.intentFor(".activity.FriendProfileActivity").putExtra("person_id", "2003"));
		app.settle(1000);
		assertEquals("陈刚家长", ((TextView) app.view("register_name")).getText().toString());
		assertEquals("13900000002", ((TextView) app.view("phone")).getText().toString());

		app.press("phone_button");
		Intent dial = shadowOf(profile).getNextStartedActivity();
		assertNotNull("dialer not opened", dial);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900000002", dial.getDataString());

		app.press("operate_btn");
		Activity chat = app.next(3000);
		assertNotNull("chat not opened", chat);
		assertEquals(ChatDetailActivity.class, chat.getClass());
		assertEquals("2003", chat.getIntent().getStringExtra("receiver_id"));

		// the chat's info page (FriendProfileChatInfoActivity) leads back to the profile
		app.start(app.intentFor(".activity.FriendProfileChatInfoActivity").putExtra("person_id", "2003")
				.putExtra("person_name", "陈刚家长"));
		app.settle(300);
		app.press("header_lay");
		Activity again = app.next(2000);
		assertNotNull(again);
		assertEquals(FriendProfileActivity.class, again.getClass());
		assertEquals("2003", again.getIntent().getStringExtra("person_id"));
	}
}
