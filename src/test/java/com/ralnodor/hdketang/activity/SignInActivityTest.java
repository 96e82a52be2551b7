package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sign in with account and password, through the sign-in screen against the school server stand-in:
 * a right password signs in and syncs the contacts; a wrong one is refused with the server's message; an
 * empty field is caught by the app before anything is sent. With no trigger in the app, the forgot-password page
 * of the school's user centre (tms_url), opened from the sign-in screen as SignInActivity.openForgetPassword opens it,
 * loads; its post refuses a mobile not the account's and with the account's own sets the password the next sign-in
 * takes.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

	private AppRunner app;
	private SchoolServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRunner.server();
		app = new AppRunner(false);
		app.launch();
		app.next(15000);
		assertTrue(app.isOn(AppRunner.SIGN_IN));
		app.settle(1000);
	}

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void rightPasswordSignsInAndSyncsContacts() throws Exception {
		int groupsAsked = server.posted(SchoolServer.JOINED_GROUPS).size();
		app.signIn(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		assertNotNull("still on sign-in: " + app.lastToast(), app.next(20000));
		// first use of this role: the guide comes before the main tabs
		assertTrue("opened " + app.current().getClass().getName(), app.isOn(AppRunner.GUIDE));
		assertTrue("contacts not synced", server.posted(SchoolServer.JOINED_GROUPS).size() > groupsAsked);
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
		app.signIn(AppRunner.SEED_ACCOUNT, "wrong-password");
		assertNull(app.next(5000));
		assertTrue(app.isOn(AppRunner.SIGN_IN));
		assertEquals(SchoolServer.WRONG_PASSWORD, app.lastToast());
	}

	@Test
	public void emptyPasswordIsCaughtBeforeSending() throws Exception {
		int sent = server.posted(SchoolServer.LOGIN).size() + server.posted(SchoolServer.RELATION_ACCOUNTS).size();
		app.signIn(AppRunner.SEED_ACCOUNT, "");
		assertEquals("请输入账号和密码", app.lastToast());
		app.settle(500);
		assertFalse(app.current().isFinishing());
		assertEquals(sent, server.posted(SchoolServer.LOGIN).size()
				+ server.posted(SchoolServer.RELATION_ACCOUNTS).size());
	}

	@Test
	public void forgotPasswordPageSetsTheNewPasswordForTheAccountsMobile() throws Exception {
		ReflectionHelpers.callInstanceMethod(app.current(), "openForgetPassword");
		assertNotNull(app.next(10000));
		assertTrue(app.isOn(AppRunner.PKG + ".activity.UXinPublicWebActivity"));
		String url = app.current().getIntent().getStringExtra("url");
		assertEquals("/tms/ucUser/forgetPwdUxin.do", Uri.parse(url).getPath());
		WebView web = SettingMoreActivityTest.findWebView(app.current().getWindow().getDecorView());
		assertEquals(url, ((ShadowWebView) Shadow.extract(web)).getLastLoadedUrl());

		// the page the web screen loaded: a form of the account, its mobile and a new password
		String form = AppRunner.fetch(url);
		java.util.regex.Matcher action = java.util.regex.Pattern.compile("action=\"([^\"]*)\"").matcher(form);
		assertTrue(form, action.find() && form.contains("name=\"username\"") && form.contains("name=\"mobile\"")
				&& form.contains("type=\"password\" name=\"password\""));
		String post = new java.net.URL(new java.net.URL(url), action.group(1)).toString();
		// 李明家长 types 陈红家长's mobile: refused, and the password is unchanged
		String refused = AppRunner.postForm(post, "username=p_li&mobile=13900000002&password=246810");
		assertTrue(refused, refused.contains("不匹配"));
		app.launch();
		app.next(15000);
		app.settle(1000);
		app.signIn(AppRunner.SEED_ACCOUNT, "246810");
		assertNull(app.next(5000));
		assertEquals(SchoolServer.WRONG_PASSWORD, app.lastToast());

		// with the account's own mobile the page sets the new password: the next sign-in takes it, not the old
		String set = AppRunner.postForm(post, "username=p_li&mobile=13900000001&password=246810");
		assertTrue(set, set.contains("p_li 的密码已重置"));
		app.signIn(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		assertNull(app.next(5000));
		assertTrue(app.isOn(AppRunner.SIGN_IN));
		app.signedInOnMain(AppRunner.SEED_ACCOUNT, "246810");
	}
}
