package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.messages.BJQActivityTest;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.ImageDetailEntity;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A parent submits the child's homework from the offline-homework tab: the time spent is required before
 * anything is sent; the teacher's homework tab (another phone) then counts the submission.
 */
@RunWith(RobolectricTestRunner.class)
public class HWSubmitActivityTest {

	private AppRunner app;

	/** What a user does on the submit screen after typing the answer (e.g. adds a photo and a voice answer). */
	interface OnSubmitScreen {
		void run() throws Exception;
	}

	/** On the parent's phone: 作业 → 离线作业, the homework's 提交; waits for the submit screen. */
	static void openSubmitScreen(AppRunner app, String homework) throws Exception {
		app.start(app.intentFor(".activity.homework.PHWMainActivity"));
		((ViewPager) app.view("vp_hw_content")).setCurrentItem(2, false);
		HWSendActivityTest.awaitScreen(app, homework);
		app.press("btn_reply");
		assertNotNull(app.next(5000));
	}

	/**
	 * On the parent's phone: 作业 → 离线作业, the homework's 提交 with the answer (and what the given steps add) and
	 * the time picker's first choice, 提交; waits for 提交成功.
	 */
	static void submitHomework(AppRunner app, String homework, String answer, OnSubmitScreen... steps) throws Exception {
		openSubmitScreen(app, homework);
		app.type("et_edit_message", answer);
		for (OnSubmitScreen step : steps) {
			step.run();
		}
		app.press("btn_right");
		PopupWindow time = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		time.getContentView().findViewById(R.id.btn_confirm).performClick();
		app.press("btn_right");
		assertNotNull(app.awaitPosted("/homework/submitHomeworkWithParent", 10000));
		app.awaitQuiet();
		assertEquals(app.string("hw_submit_ok"), app.lastToast());
	}

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void parentSubmitsTheHomeworkWithTheTimeSpent() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		app.signedInOnMain("t_zhao", "123456");
		HWSendActivityTest.sendHomework(app, "背诵课文第一段", "李明", "陈红");

		app.freshPhone();
		app.signedInOnMain("p_li", "123456");
		openSubmitScreen(app, "背诵课文第一段");
		app.type("et_edit_message", "已背诵");
		app.press("btn_right");
		assertEquals("请填写作业用时后再提交", app.lastToast());
		assertTrue(server.posted("/homework/submitHomeworkWithParent").isEmpty());
		// the time picker opened by the refusal: one hour is its first choice
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		picker.getContentView().findViewById(R.id.btn_confirm).performClick();
		app.press("btn_right");
		app.settle(1500);
		assertEquals(app.string("hw_submit_ok"), app.lastToast());

		app.freshPhone();
		app.signedInOnMain("t_zhao", "123456");
		app.start(app.intentFor(".activity.homework.HWListOfTeacherActivity"));
		assertEquals("已提交:1/2", HWSendActivityTest.awaitText(app, "tv_lixian_statistics", "已提交:1/2"));
	}

	@Test
	public void tapOnTheAddedPhotoShowsItInTheViewer() throws Exception {
		app = new AppRunner(false);
		app.signedInOnMain("t_zhao", "123456");
		HWSendActivityTest.sendHomework(app, "背诵课文第一段", "李明", "陈红"); // a homework without pictures

		app.freshPhone();
		app.signedInOnMain("p_li", "123456");
		openSubmitScreen(app, "背诵课文第一段");
		BJQActivityTest.takePhoto(app, "fgv_submit_pics", () -> app.press("tv_work_camera")); // 拍照
		GridView pictures = (GridView) app.view("fgv_submit_pics");
		pictures.getChildAt(0).findViewById(R.id.iv_send_notice_img).performClick();
		assertTrue(app.next(3000) != null && app.isOn(AppRunner.PKG + ".activity.ImageViewPagerActivity"));
		Intent viewer = app.current().getIntent();
		assertEquals("file://" + ((AttachDescription) pictures.getAdapter().getItem(0)).source_url,
				((List<ImageDetailEntity>) viewer.getSerializableExtra("image_data"))
						.get(viewer.getIntExtra("select_position", -1)).url);
	}
}
