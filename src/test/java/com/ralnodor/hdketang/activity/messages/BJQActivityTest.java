package com.ralnodor.hdketang.activity.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.DeviceMediaStore;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.ImageDetailEntity;
import com.ralnodor.hdketang.entity.TopicAttach;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.util.AttachTypeUtil;
import com.ralnodor.hdketang.util.UserDbUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The class circle: opened from the homework tab (班级圈), which signs on for its ut and the user's classes;
 * a new topic with two photos taken with the camera is posted to the class (TopicApi.sendTopic); on the same phone
 * after a logout, another parent of the class sees it with both photos among the class's topics from the server
 * (TopicApi.queryTopics); a like and a comment are sent and counted, and a tap on a photo opens the image viewer on
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class BJQActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void browseLikeAndComment() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		// p_chen posts a topic of her own with two photos: 班级圈 → "+" → "发动态" → SendTopicActivity
		app.signedInOnMain("p_chen", "654321");
		app.start(app.intentFor(".activity.homework.PHWMainActivity"));
		app.press("header_business_banjiquan");
		assertTrue(app.next(8000) != null && app.isOn(AppRunner.PKG + ".activity.messages.BJQActivity"));
		app.settle(2000);
		app.press("ib_add");
		android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		menu.findViewById(app.current().getResources().getIdentifier("fadongtai", "id", AppRunner.PKG)).performClick();
		assertTrue(app.next(3000) != null && app.isOn(AppRunner.PKG + ".activity.messages.SendTopicActivity"));
		app.type("et_edit_message", "今天的春游真开心");
		addPhoto();
		addPhoto();
		app.press("btn_right");
		app.settle(1500);
		List<SchoolServer.Posted> posts = server.posted("/bjq/says/saveSays");
		assertEquals(1, posts.size());
		assertEquals("今天的春游真开心", posts.get(0).params.get("says.content"));
		assertEquals("580101", posts.get(0).params.get("classidList"));
		assertEquals("发表成功", app.lastToast());
		assertTrue(app.current().isFinishing());

		// p_li on the same phone: the homework tab's 班级圈, the app signs on (its ut) and opens the class circle with it
		app.logout();
		app.signedInOnMain("p_li", "123456");
		app.start(app.intentFor(".activity.homework.PHWMainActivity"));
		app.press("header_business_banjiquan");
		assertTrue(app.next(8000) != null && app.isOn(AppRunner.PKG + ".activity.messages.BJQActivity"));
		assertFalse(server.posted(SchoolServer.SSO_VERIFY).isEmpty());
		assertTrue(app.current().getIntent().getStringExtra("cookie").length() > 0);
		app.settle(2000);
		List<SchoolServer.Posted> queried = server.posted("/bjq/says/querySays");
		assertTrue(queried.size() > 0);
		assertEquals("580101", queried.get(queried.size() - 1).params.get("classid"));
		assertEquals("p_li", queried.get(queried.size() - 1).params.get("username"));
		// p_chen's topic, the newest, first, with each of its photos as a picture the server serves
		assertTrue(app.screenText(), app.screenText().contains("今天的春游真开心"));
		GridView pictures = (GridView) app.view("gv_catlist");
		assertEquals(2, pictures.getAdapter().getCount());
		String hdxx = UserDbUtil.getCurrentUser(app.current()).getDomain().getHdxx_url(); // TopicAttachAdapter's base
		for (int i = 0; i < 2; i++) {
			TopicAttach shown = (TopicAttach) pictures.getAdapter().getItem(i);
			assertTrue(shown.filetype, AttachTypeUtil.isImageAttach(shown));
			assertTrue(shown.fileurl, AppRunner.fetch(hdxx + shown.fileurl).length() > 0);
		}

		app.press("dianzanpic");
		app.settle(1000);
		assertEquals(1, server.posted("/bjq/like/saveLike").size());
		assertTrue(app.screenText(), app.screenText().contains("李明家长"));
		app.press("dianzanpic"); // again: the server keeps the one like, and so does the count
		app.settle(1000);
		assertEquals("1", ((android.widget.TextView) app.view("dianzantip")).getText().toString());

		app.press("pinglunpic");
		app.type("et_msg", "宝贝们加油");
		app.press("btn_send");
		app.settle(1000);
		List<SchoolServer.Posted> comments = server.posted("/bjq/comment/saveComment");
		assertEquals(1, comments.size());
		assertEquals("宝贝们加油", comments.get(0).params.get("content"));
		assertEquals(server.posted("/bjq/like/saveLike").get(0).params.get("resourceid"),
				comments.get(0).params.get("resourceid"));
		assertEquals("1", ((android.widget.TextView) app.view("pingluntip")).getText().toString());

		tapPicture(app, 1);
	}

	/** In the class circle: a tap on the first topic's picture at the position opens the image viewer on it. */
	public static void tapPicture(AppRunner app, int position) throws Exception {
		GridView pictures = (GridView) app.view("gv_catlist");
		pictures.performItemClick(pictures.getChildAt(position), position, position);
		assertTrue(app.next(3000) != null && app.isOn(AppRunner.PKG + ".activity.ImageViewPagerActivity"));
		Intent viewer = app.current().getIntent();
		assertEquals(((TopicAttach) pictures.getAdapter().getItem(position)).fileurl, ((List<ImageDetailEntity>) viewer
				.getSerializableExtra("image_data")).get(viewer.getIntExtra("select_position", -1)).url);
	}

	/** On SendTopicActivity: the pictures' "+" → 拍照 ({@link #takePhoto}). */
	private void addPhoto() throws Exception {
		takePhoto(app, "fgv_pic_list", () -> {
			GridView pictures = (GridView) app.view("fgv_pic_list");
			pictures.getChildAt(pictures.getChildCount() - 1).findViewById(R.id.iv_send_notice_img).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(R.id.btn_photo).performClick();
		});
	}

	/**
	 * A photo taken with the camera that openCamera opens: the camera's answer, a photo at the place the app asked
	 * for; waits until the photo shows among the pictures of the grid.
	 */
	public static void takePhoto(AppRunner app, String grid, Runnable openCamera) throws Exception {
		Activity screen = app.current();
		GridView pictures = (GridView) app.view(grid);
		int before = pictures.getAdapter().getCount();
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		openCamera.run();
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		BufferedImage photo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		photo.getGraphics().fillRect(8, 8, 16 * before, 16);
		ImageIO.write(photo, "jpg", new File(DeviceMediaStore.scanned));
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		for (int i = 0; i < 100 && pictures.getAdapter().getCount() == before; i++) {
			app.settle(50);
		}
		assertEquals(app.lastToast(), before + 1, pictures.getAdapter().getCount());
		app.settle(300);
	}
}
