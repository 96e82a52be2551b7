package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.messages.BJQActivityTest;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.util.audio.AmrRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The teacher shares a good submission to the class circle: p_li submits the homework on the submit screen
 * with a photo and a voice answer; t_zhao, signed in on the same phone after her logout, opens it with 去批阅 and
 * shares it with 推荐 and his text. In p_li's class circle (signed in again) the post shows the teacher's text after
 * the "#作业推荐#" header and the submission's text; a tap on its picture opens the image viewer on it, and a tap on
 * its voice gives the player an address the server serves with the recorded file.
 */
@RunWith(RobolectricTestRunner.class)
public class Share2BjqActivityTest {

	private AppRunner app;
	/** the voice answer recorded on the submit screen */
	private File recorded;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void sharedSubmissionShowsInTheClassCircle() throws Exception {
		List<String> played = new ArrayList<String>(); // the addresses the app hands the media player
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add((String) ReflectionHelpers.getField(source, "dataSource"));
			return new ShadowMediaPlayer.MediaInfo(4000, 0); // a voice of 4 s
		});
		app = new AppRunner(false);
		app.signedInOnMain("t_zhao", "123456");
		HWSendActivityTest.sendHomework(app, "背诵课文第一段", "李明", "陈红");
		app.freshPhone();
		app.signedInOnMain("p_li", "123456");
		HWSubmitActivityTest.submitHomework(app, "背诵课文第一段", "已背诵课文第一段。", () -> {
			BJQActivityTest.takePhoto(app, "fgv_submit_pics", () -> app.press("tv_work_camera")); // 拍照
			recordVoice();
		});
		app.logout();

		app.signedInOnMain("t_zhao", "123456");
		app.awaitPushed(() -> new MessageThemeDao().countUnreadByType(9) > 0); // the submission
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		app.press("id_rl_hw_lixian");
		assertTrue(app.next(5000) != null && HWSendActivityTest.awaitScreen(app, "已提交:1/2").contains("已提交:1/2"));
		app.press("btn_reply"); // 去批阅
		assertTrue(app.next(5000) != null && HWSendActivityTest.awaitScreen(app, "已背诵课文第一段。").contains("已背诵"));
		app.press("tv_recommend");
		assertTrue(app.next(8000) != null && app.isOn(AppRunner.PKG + ".activity.homework.Share2BjqActivity"));
		app.type("et_content", "值得大家学习");
		app.press("btn_right");
		app.settle(1500);
		assertEquals(app.string("toast_share_success"), app.lastToast());
		assertEquals("示范实验小学", AppRunner.server().posted("url_bjq_share").get(0).params.get("schoolName"));
		app.logout();

		app.signedInOnMain("p_li", "123456");
		app.start(app.intentFor(".activity.homework.PHWMainActivity"));
		app.press("header_business_banjiquan");
		assertTrue(app.next(5000) != null);
		String circle = HWSendActivityTest.awaitScreen(app, "值得大家学习");
		assertTrue(circle, circle.contains("作业推荐") && circle.contains("已背诵课文第一段。值得大家学习"));
		// a tap on the voice: the player is given an address the server answers with the recorded file
		GridView voices = (GridView) app.view("gv_catlist_voice");
		int before = played.size();
		voices.performItemClick(voices.getChildAt(0), 0, 0);
		for (int i = 0; i < 50 && played.size() == before; i++) {
			app.settle(100);
		}
		assertTrue("nothing played", played.size() > before);
		assertEquals(new String(Files.readAllBytes(recorded.toPath()), StandardCharsets.UTF_8),
				AppRunner.fetch(played.get(played.size() - 1)));
		BJQActivityTest.tapPicture(app, 0); // a tap on the picture opens the image viewer on it
	}

	/**
	 * On the submit screen: 录音, the record button held while the microphone fills the file the app records to,
	 * released, 确定.
	 */
	private void recordVoice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage, recorded to
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		app.press("tv_work_record");
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		View record = popup.findViewById(R.id.ib_voice_record);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		app.settle(1000);
		MediaRecorder recorder = ReflectionHelpers.getField(AmrRecorder.getInstance(), "recorder");
		recorded = new File(shadowOf(recorder).getOutputPath());
		Files.write(recorded.toPath(), "#!AMR\n背课文的录音".getBytes(StandardCharsets.UTF_8));
		record.dispatchTouchEvent(MotionEvent.obtain(0, 4000, MotionEvent.ACTION_UP, 0, 0, 0));
		app.settle(300);
		popup.findViewById(R.id.tv_record_confirm).performClick();
		GridView voices = (GridView) app.view("fgv_submit_audio");
		assertEquals(app.lastToast(), 1, voices.getAdapter().getCount());
	}
}
