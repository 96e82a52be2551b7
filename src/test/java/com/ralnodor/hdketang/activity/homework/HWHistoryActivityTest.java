package com.ralnodor.hdketang.activity.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.standin.HomeworkFixtures;
import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 39, the teacher's history of offline homework: the homework sent is listed from hw_content and its
 * submit state is asked of the server; a homework nobody has submitted yet cannot be opened for review.
 */
@RunWith(RobolectricTestRunner.class)
public class HWHistoryActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void historyListsTheSentHomeworkAndAsksItsSubmitState() throws Exception {
		app = new AppRunner(false);
		SchoolServer server = AppRunner.server();
		String homeworkId = HomeworkFixtures.sendHomework(server, "1001", "2001,2002", "背诵课文第一段");
		app.signedInOnMain("t_wang", "123456");
		// kept as HWSendActivity keeps the homework it sent
		HWContent sent = new HWContent();
		sent.message_id = homeworkId;
		sent.message_type = 9;
		sent.sender_id = "1001";
		sent.receivers = "2001,2002";
		sent.text = "背诵课文第一段";
		sent.create_at = "2024-09-02 08:00:00";
		sent.is_come = 0;
		new HwContentRepository().insertWithJson(sent);

		app.start(app.intentFor(".activity.homework.HWHistoryActivity").putExtra("message_type", 9)
				.putExtra("title", "离线作业"));
		app.settle(2000);

		String asked = server.posted("/message/getStatisticalNums").get(0).params.get("message_ids");
		assertTrue(asked, asked.contains(homeworkId));
		ListView list = (ListView) app.current().findViewById(android.R.id.list);
		if (list == null) {
			list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) app.view("msg_list"))
					.getRefreshableView();
		}
		View row = null;
		for (int i = 0; i < list.getChildCount() && row == null; i++) {
			row = list.getChildAt(i).findViewById(R.id.rl_content);
		}
		assertNotNull("the sent homework is not listed", row);
		row.performClick();
		assertEquals(app.string("toast_no_hw_submit"), app.lastToast());
	}
}
