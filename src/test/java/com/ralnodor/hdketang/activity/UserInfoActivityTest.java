package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.DeviceMediaStore;
import com.ralnodor.hdketang.api.account.AccountApi;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.util.UserDbUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;

/**
 * My profile: the profile screen ("我" → my info) opens the field editor; a saved nickname (or signature, sent
 * as the signature) goes to the school server, stored with the signed-in user (password kept) and shown on the
 * profile screen; a picture taken in the avatar picker (ExitFromSettings: camera, then crop) is uploaded, set as
 * the avatar on the server and stored with the user.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

	private static final String INFO = AppRunner.PKG + ".activity.UserInfoActivity";
	private static final String EDIT = AppRunner.PKG + ".activity.UserProEditActivity";

	private AppRunner app;
	private SchoolServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRunner.server();
		app = new AppRunner(false);
	}

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void editedNicknameIsSavedOnTheServerAndShown() throws Exception {
		app.signedInOnMain("t_wang", "123456");
		app.start(app.intentFor(".activity.SettingActivity"));
		app.press("user_info_layout");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(INFO));
		assertEquals("t_wang", ((TextView) app.view("register_name")).getText().toString());

		app.press("layout_nickname");
		assertNotNull(app.next(15000));
		assertTrue(app.isOn(EDIT));
		// an empty value is caught before sending
		app.press("btn_right");
		assertEquals("不能为空", app.lastToast());
		assertTrue(server.posted(AccountApi.PATH_UPDATE_PROFILE).isEmpty());

		app.type("name", "语文王老师");
		app.press("btn_right");
		app.settle(1500);
		assertTrue("editor still open: " + app.lastToast(), app.current().isFinishing());
		List<SchoolServer.Posted> sent = server.posted(AccountApi.PATH_UPDATE_PROFILE);
		assertEquals(1, sent.size());
		assertEquals("1001", sent.get(0).params.get("user_id"));
		assertEquals("语文王老师", sent.get(0).params.get("nick_name"));

		User stored = UserDbUtil.getCurrentUser(RuntimeEnvironment.getApplication());
		assertEquals("语文王老师", stored.getNickName());
		assertEquals("123456", stored.getPassword());
		UserInfoActivity info = (UserInfoActivity) app.start(app.intentFor(".activity.UserInfoActivity"));
		assertEquals("语文王老师", ((TextView) app.view("nickname")).getText().toString());

		// the avatar: the row opens the picker (ExitFromSettings), whose 拍照 runs the camera and then the crop; the
		// camera's and the crop's pictures are the device's part, the picker's result goes back to the profile
		app.press("layout_header");
		Intent pickerIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		Activity picker = app.next(15000);
		assertTrue(app.isOn(AppRunner.PKG + ".activity.ExitFromSettings"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
		button(picker.getWindow().getDecorView(), "拍照").performClick();
		app.settle(300);
		for (int step = 0; step < 2 && !picker.isFinishing(); step++) { // the camera, then the crop
			Intent device = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Uri output = device.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// the camera's file, which the start of the camera handed to the media store, or the crop's
			FileOutputStream out = new FileOutputStream("content".equals(output.getScheme()) ? DeviceMediaStore.scanned
					: output.getPath());
			out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0 });
			out.close();
			shadowOf(picker).receiveResult(device, Activity.RESULT_OK, null);
			app.settle(300);
		}
		assertTrue(picker.isFinishing());
		shadowOf(info).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		app.settle(2500);
		assertEquals(1, server.posted("url_upload").size());
		List<SchoolServer.Posted> header = server.posted(AccountApi.PATH_UPDATE_HEADER);
		assertEquals("avatar not set: " + app.lastToast(), 1, header.size());
		String uploaded = header.get(0).params.get("header_image_url");
		assertTrue(uploaded, uploaded != null && uploaded.length() > 0);
		assertEquals(uploaded, UserDbUtil.getCurrentUser(RuntimeEnvironment.getApplication()).getHeader_image_url());
	}

	@Test
	public void editedSignIsSavedAsTheSign() throws Exception {
		app.signedInOnMain("t_wang", "123456");
		app.start(app.intentFor(".activity.UserInfoActivity"));
		app.press("layout_sign");
		assertNotNull(app.next(15000));
		app.type("name", "天天向上");
		app.press("btn_right");
		app.settle(1500);
		SchoolServer.Posted sent = server.posted(AccountApi.PATH_UPDATE_PROFILE).get(0);
		assertEquals("天天向上", sent.params.get("sign"));
		assertNull(sent.params.get("nick_name"));
		assertEquals("天天向上", UserDbUtil.getCurrentUser(RuntimeEnvironment.getApplication()).getSign());
	}

	private static View button(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = button(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
