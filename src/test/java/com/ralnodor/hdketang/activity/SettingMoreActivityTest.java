package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.api.upload.FileUploadApi;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.database.OrmHelper;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.loader.MainLoader;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * From the settings screen ("我" → 设置): switching to the other account on the same mobile,
 * logging out, and changing the password on the school's user centre page (tms_url), which the next sign-in takes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingMoreActivityTest {

	private AppRunner app;
	private SchoolServer server;
	/** the stand-in's answer of the student's details, while a test holds it back */
	private SchoolServer.Answer detail;

	@Before
	public void setUp() throws Exception {
		server = AppRunner.server();
		app = new AppRunner(false);
	}

	@After
	public void tearDown() {
		if (detail != null) {
			server.answer(SchoolServer.STUDENT_DETAIL, detail);
		}
		if (app != null) {
			app.close();
		}
	}

	/** From the main tabs: the "我" tab's settings row opens this screen. */
	private void openSettingMore() throws Exception {
		app.start(app.intentFor(".activity.SettingActivity"));
		app.press("settings_layout");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.SettingMoreActivity"));
	}

	/** Chooses entry index of the account wheel popup on screen and confirms it. */
	private static void chooseInPopup(int index) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no account chooser shown", popup);
		View content = popup.getContentView();
		int wheel = content.getResources().getIdentifier("wheel", "id", AppRunner.PKG);
		int confirm = content.getResources().getIdentifier("btn_confirm", "id", AppRunner.PKG);
		((WheelView) content.findViewById(wheel)).setCurrentItem(index);
		content.findViewById(confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static User currentUser() {
		return UserDbUtil.getCurrentUser(RuntimeEnvironment.getApplication());
	}

	@Test
	public void switchesToTheOtherAccountOfTheMobile() throws Exception {
		// 王老师 sends 陈红家长 a text and 赵老师 sends 陈刚家长 one; each app pulls its own at sign-in
		AppRunner.postForm(server.urlOf(FileUploadApi.PATH_SEND_CHAT_MESSAGE), "user_name=t_wang&user_password=123456"
				+ "&sender_id=1001&receiver_id=2002&message_type=1&content=" + URLEncoder.encode("陈红的作业本落在教室", "UTF-8"));
		AppRunner.postForm(server.urlOf(FileUploadApi.PATH_SEND_CHAT_MESSAGE), "user_name=t_zhao&user_password=123456"
				+ "&sender_id=1002&receiver_id=2003&message_type=1&content=" + URLEncoder.encode("陈刚明天值日", "UTF-8"));
		// sign in with the shared mobile: the app asks which of its two accounts; the second is 陈刚家长 (class 2)
		app.launch();
		app.next(15000);
		app.settle(1000);
		app.signIn("13900000002", "654321");
		app.settle(1500);
		chooseInPopup(1);
		assertNotNull("sign-in failed: " + app.lastToast(), app.next(20000));
		if (app.isOn(AppRunner.GUIDE)) {
			app.finishGuide();
			app.next(15000);
		}
		assertEquals("p_chen2", currentUser().getRegisterName());
		app.awaitQuiet();

		openSettingMore();
		assertEquals(View.VISIBLE, app.view("role_switch_layout").getVisibility());
		app.press("role_switch_layout");
		// the app keeps the signed-in account last in the list: the first entry is the other one
		chooseInPopup(0);
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.RoleSwitchActivity"));
		assertNotNull("switch failed: " + app.lastToast(), app.next(20000));

		List<SchoolServer.Posted> logins = server.posted(SchoolServer.LOGIN);
		assertEquals("p_chen", logins.get(logins.size() - 1).params.get("user_name"));
		User now = currentUser();
		assertEquals("p_chen", now.getRegisterName());
		assertEquals("654321", now.getPassword());
		if (app.isOn(AppRunner.GUIDE)) {
			app.finishGuide();
			app.next(15000);
		}
		assertTrue(app.isOn(AppRunner.MAIN));
		app.awaitQuiet();
		// 联系人 and 互动消息 are 陈红家长's: her class and the teacher's text, not 陈刚家长's
		ListView friends = (ListView) app.start(app.intentFor(".activity.FriendsActivity")).findViewById(android.R.id.list);
		assertTrue("class 1 of 陈红 not in the contacts", FriendsActivityTest.rowOf(friends, "580101") > 0);
		assertEquals("class 2 of 陈刚 in the contacts", -1, FriendsActivityTest.rowOf(friends, "580102"));
		assertEquals("王老师's text not shown", 1, conversationsWith("1001", 25));
		assertEquals("陈刚家长's conversation shown", 0, conversationsWith("1002", 1));
	}

	@Test
	public void refusedSwitchReturnsToSignInWithTheOtherAccount() throws Exception {
		app.launch();
		app.next(15000);
		app.settle(1000);
		app.signIn("13900000002", "654321");
		app.settle(1500);
		chooseInPopup(0);
		assertNotNull("sign-in failed: " + app.lastToast(), app.next(20000));
		// the other account's password changed since it was stored with the account list
		String key = "relation_account_info13900000002";
		String stored = PrefUtil.getString(RuntimeEnvironment.getApplication(), key);
		assertTrue(stored, stored.contains("p_chen2"));
		List<Friend> accounts = new com.google.gson.Gson().fromJson(stored,
				new com.google.gson.reflect.TypeToken<List<Friend>>() {
				}.getType());
		for (Friend f : accounts) {
			if ("p_chen2".equals(f.getRegisterName())) {
				f.setPwd("000000");
			}
		}
		PrefUtil.putString(RuntimeEnvironment.getApplication(), key, new com.google.gson.Gson().toJson(accounts));

		openSettingMore();
		app.press("role_switch_layout");
		chooseInPopup(0);
		assertNotNull(app.next(15000));
		assertNotNull(app.next(10000));
		assertTrue(app.isOn(AppRunner.SIGN_IN));
		assertEquals(SchoolServer.WRONG_PASSWORD, app.lastToast());
		assertEquals("p_chen2", app.current().getIntent().getStringExtra("user_name"));
		assertEquals("p_chen", currentUser().getRegisterName());
	}

	/**
	 * Logging out clears the user and closes its screens and push connection; an answer to the user that
	 * comes after it is not delivered; the next account signed in on the phone sees none of its messages and is
	 * pushed its own, not the previous user's; signed in again, the user has her own messages back.
	 */
	@Test
	public void logoutClearsTheUserAndReturnsToSignIn() throws Exception {
		// a slow network: the student's details, asked at the sign-in and on the 我 tab, come after the logout
		CountDownLatch slow = new CountDownLatch(1);
		AtomicInteger answered = new AtomicInteger();
		detail = server.answerOf(SchoolServer.STUDENT_DETAIL);
		server.answer(SchoolServer.STUDENT_DETAIL, p -> {
			slow.await(20, TimeUnit.SECONDS);
			Object[] a = detail.answer(p);
			answered.incrementAndGet();
			return a;
		});
		int asked = server.posted(SchoolServer.STUDENT_DETAIL).size();
		android.app.Activity main = app.signedInOnMain("p_li", "123456");
		// the teacher's phone sends 李明家长 a text, which the server pushes to the parent's phone
		sendText("p_li", "t_wang", "1001", "2001", "明天带水彩笔");
		assertEquals(1, conversationsWith("1001", 25));
		openSettingMore();
		// one account on this mobile: no role switch offered
		assertEquals(View.GONE, app.view("role_switch_layout").getVisibility());
		app.press("about_layout");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.AboutActivity"));
		app.logout();
		assertNull(currentUser());
		assertTrue("李明家长's main screen left open", main.isDestroyed());
		int held = server.posted(SchoolServer.STUDENT_DETAIL).size() - asked;
		assertTrue("the student's details were not asked for", held > 0);
		slow.countDown();
		for (int i = 0; i < 50 && answered.get() < held; i++) {
			app.settle(100);
		}
		assertEquals(held, answered.get());
		app.settle(1000);
		assertTrue(app.isOn(AppRunner.SIGN_IN));
		readWhileClosing();

		app.signedInOnMain("t_zhao", "123456");
		assertEquals("t_zhao", currentUser().getRegisterName());
		assertEquals("李明家长's push taken in on the phone", 0, server.push("p_li", ChatDetailActivityTest.PING));
		assertEquals("the parent's conversation shown", 0, conversationsWith("1001", 5));
		sendText("t_zhao", "p_li", "2001", "1002", "赵老师好");
		assertEquals(1, conversationsWith("2001", 25));
		app.logout();
		readWhileClosing();

		// 李明家长 signs in again: her own database, with 王老师's text from before her logout, not 赵老师's
		app.signedInOnMain("p_li", "123456");
		assertEquals("2001_macyandlarry.sqlite", OrmHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabaseName());
		assertEquals("王老师's text gone", 1, conversationsWith("1001", 25));
		assertEquals("赵老师's conversation shown", 0, conversationsWith("2001", 1));
	}

	/** A main screen still closing after the logout reads the database once (its MainLoader, on a broadcast). */
	private static void readWhileClosing() {
		new MainLoader(RuntimeEnvironment.getApplication()).loadInBackground();
	}

	/**
	 * Once this phone's user is logged in on the push channel, another user's phone (password 123456) sends it a
	 * text, which the server pushes and the app takes in.
	 */
	private void sendText(String to, String from, String senderId, String receiverId, String text) throws Exception {
		app.pushWhenLoggedIn(to, ChatDetailActivityTest.PING);
		AppRunner.postForm(server.urlOf(FileUploadApi.PATH_SEND_CHAT_MESSAGE), "user_name=" + from
				+ "&user_password=123456&sender_id=" + senderId + "&receiver_id=" + receiverId + "&message_type=1&content="
				+ URLEncoder.encode(text, "UTF-8"));
		app.awaitPushed(() -> !new MessageDao().queryMessagesByType(1, 0, 10).isEmpty());
	}

	/** The rows of the 互动消息 tab (as MainActivity opens it) that are a conversation with the user. */
	private int conversationsWith(String userId, int tries) throws Exception {
		ListView list = (ListView) app.start(app.intentFor(".activity.ChatListActivity")).findViewById(android.R.id.list);
		int n = 0;
		for (int i = 0; i < tries && n == 0; i++) {
			app.settle(200);
			for (int r = 0; r < list.getCount(); r++) {
				Object item = list.getItemAtPosition(r);
				n += item instanceof Message && userId.equals(((Message) item).sender_id) ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void changesThePasswordOnTheUserCentrePageAfterSingleSignOn() throws Exception {
		app.signedInOnMain("t_wang", "123456");
		openSettingMore();
		int sso = server.posted(SchoolServer.SSO_VERIFY).size();
		app.press("rl_modify_pwd");
		assertNotNull("no page opened: " + app.lastToast(), app.next(10000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.UXinPublicWebActivity"));
		assertTrue(server.posted(SchoolServer.SSO_VERIFY).size() >= sso);

		String url = app.current().getIntent().getStringExtra("url");
		Uri uri = Uri.parse(url);
		assertEquals("127.0.0.1", uri.getHost());
		assertEquals(server.getPort(), uri.getPort());
		assertEquals("/tms/ucUser/uxinModifyUserPwd.do", uri.getPath());
		assertEquals("t_wang", uri.getQueryParameter("username"));
		android.webkit.WebView web = findWebView(app.current().getWindow().getDecorView());
		assertNotNull(web);
		assertEquals(url, ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(web)).getLastLoadedUrl());

		// the page's form: t_wang types a new password into its password field and submits it
		String form = AppRunner.fetch(url);
		assertTrue(form, form.contains("t_wang"));
		java.util.regex.Matcher action = java.util.regex.Pattern.compile("action=\"([^\"]*)\"").matcher(form);
		assertTrue(form, action.find());
		StringBuilder fields = new StringBuilder();
		java.util.regex.Matcher input = java.util.regex.Pattern
				.compile("<input type=\"(\\w+)\" name=\"(\\w+)\"(?: value=\"([^\"]*)\")?").matcher(form);
		while (input.find()) {
			fields.append(fields.length() == 0 ? "" : "&").append(input.group(2)).append('=')
					.append(URLEncoder.encode("password".equals(input.group(1)) ? "246810" : input.group(3), "UTF-8"));
		}
		AppRunner.postForm(new java.net.URL(new java.net.URL(url), action.group(1)).toString(), fields.toString());

		// the next sign-in refuses the old password and takes the new one
		app.logout();
		app.signIn("t_wang", "123456");
		assertNull(app.next(5000));
		assertEquals(SchoolServer.WRONG_PASSWORD, app.lastToast());
		app.signedInOnMain("t_wang", "246810");
	}

	public static android.webkit.WebView findWebView(View v) {
		if (v instanceof android.webkit.WebView) {
			return (android.webkit.WebView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				android.webkit.WebView w = findWebView(g.getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}
}
