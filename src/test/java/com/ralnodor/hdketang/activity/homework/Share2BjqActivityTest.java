package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.TopicAttach;
import com.ralnodor.hdketang.util.AttachTypeUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 42, the teacher shares a good submission to the class circle of the chosen class: the post, the teacher's
 * comment after the "#作业推荐#" header and the submission's text, with the submission's photo (a picture) and
 * voice answer (a voice), shows in the class circle of a parent of the class (another phone, the parent's homework
 * tab → 班级圈).
 */
@RunWith(RobolectricTestRunner.class)
public class Share2BjqActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void sharedSubmissionShowsInTheClassCircle() throws Exception {
		app = new AppRunner(false);
		app.signedInOnMain("t_wang", "123456");
		MessageTheme submission = new MessageTheme();
		submission.id = "7001";
		submission.message_id = "6001";
		submission.sender_id = "2001";
		submission.text = "已背诵课文第一段。";
		submission.cost_time = 20;
		AttachDescription photo = new AttachDescription(); // the submission's photo, as its upload answered
		photo.type = AttachDescription.AttachType.PICTURE;
		photo.source_url = "/cache/file?name=7001.jpg";
		photo.thumb_url = "/cache/file?name=7001_s.jpg";
		AttachDescription voice = new AttachDescription(); // and its voice answer
		voice.type = AttachDescription.AttachType.AUDIO;
		voice.source_url = "/cache/file?name=7002.amr";
		voice.duration = "5";
		submission.setAttach_list(new java.util.ArrayList<AttachDescription>(java.util.Arrays.asList(photo, voice)));
		Activity share = app.start(app.intentFor(".activity.homework.Share2BjqActivity")
				.putExtra("classInfo", "[{\"classId\":\"580101\",\"className\":\"一年级(1)班\"}]")
				.putExtra("share_message", submission));
		app.type("et_content", "值得大家学习");
		app.press("btn_right");
		app.settle(1500);
		assertEquals(app.string("toast_share_success"), app.lastToast());
		assertTrue(share.isFinishing());

		app.freshPhone();
		app.signedInOnMain("p_li", "123456");
		app.start(app.intentFor(".activity.homework.PHWMainActivity"));
		app.press("header_business_banjiquan");
		assertNotNull(app.next(5000));
		String circle = HWSendActivityTest.awaitScreen(app, "值得大家学习");
		assertTrue(circle, circle.contains("作业推荐") && circle.contains("已背诵课文第一段。值得大家学习"));
		// the photo shows as the topic's one picture, with its thumbnail, and the voice answer as its one voice
		GridView pictures = (GridView) app.view("gv_catlist");
		assertEquals(1, pictures.getAdapter().getCount());
		TopicAttach shown = (TopicAttach) pictures.getAdapter().getItem(0);
		assertTrue(shown.filetype, AttachTypeUtil.isImageAttach(shown));
		assertEquals("http://127.0.0.1:80/cache/file?name=7001.jpg", shown.fileurl); // the business host before it
		assertEquals("http://127.0.0.1:80/cache/file?name=7001_s.jpg", shown.thumb);
		GridView voices = (GridView) app.view("gv_catlist_voice");
		assertEquals(View.VISIBLE, voices.getVisibility());
		assertEquals(1, voices.getAdapter().getCount());
		TopicAttach heard = (TopicAttach) voices.getAdapter().getItem(0);
		assertTrue(heard.filetype, AttachTypeUtil.isAudioAttach(heard));
		assertEquals("http://127.0.0.1:80/cache/file?name=7002.amr", heard.fileurl);
	}
}
