/*
 * Uses the cloud folder screen against the school server and a teaching PC switched on through
 * TeachPcRule. syncFirstChapter drives the cloud fragment in a fixed order: open the textbook
 * popup, pick its first entry, wait for the directory request, click a chapter, wait for the
 * resources request, then select all and sync until the completion toast. The first test checks
 * the downloaded files and then uploads them from the local fragment, comparing each PC copy byte
 * for byte. The second test replaces the file-url answers so every resource title holds a
 * URL-encoded percent sign, then checks that the saved names carry a literal "%".
 */
package com.ralnodor.hdketang.activity.cloudfolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.constant.AppConfig;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.valrivel.teachHelper.TeachPc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Teaching files: the teacher picks a textbook and a chapter among the cloud course resources,
 * downloads the chapter's resources into the resource folder, and sends them from the local tab to the
 * teaching PC.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFolderActivityTest {

	private AppRunner app;
	private TeachPc pc;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
		// Runs after the app is closed, so the PC is switched off last.
		TeachPcRule.switchOff(pc);
	}

	/**
	 * Returns the first fragment of that type in the support fragment manager, or fails the test.
	 */
	private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * Resolves the id name in the app package and asserts the view exists inside that fragment.
	 */
	private View in(Fragment f, String idName) {
		View v = f.getView().findViewById(
				RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", AppRunner.PKG));
		assertNotNull(idName, v);
		return v;
	}

	/**
	 * Idling the main looper runs the work the click posted before the next step looks for its
	 * effects.
	 */
	private void click(ListView list, int position) {
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** textbook → chapter → its resources, all selected, synced (downloaded) */
	private void syncFirstChapter(SchoolServer server) throws Exception {
		app = new AppRunner(false);
		app.signedInOnMain("t_wang", "123456");
		pc = TeachPcRule.switchOn();
		FragmentActivity screen = (FragmentActivity) app.start(app.intentFor(".activity.cloudfolder.CloudFolderActivity"));
		app.settle(500);
		CloudFolderFragment cloud = fragment(screen, CloudFolderFragment.class);

		in(cloud, "ll_switch").performClick();
		// The popup appears asynchronously, so the test waits up to three seconds before reading
		// it.
		TeachPcRule.until(app, () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 3000);
		PopupWindow versions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no textbook list: " + app.lastToast(), versions);
		click((ListView) versions.getContentView(), 0);
		TeachPcRule.until(app, () -> !server.posted("url_cloud_course_directory").isEmpty(), 3000);
		app.settle(200);
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) in(cloud, "msg_list"))
				.getRefreshableView();
		// Each click is followed by a wait on the request it triggers, so the next view read sees
		// the loaded list.
		click(list, 1);
		TeachPcRule.until(app, () -> !server.posted("url_cloud_course_resources").isEmpty(), 3000);
		app.settle(200);
		in(cloud, "tv_all_select").performClick();
		in(cloud, "tv_sync").performClick();
		// Sync downloads in the background; the toast is the only completion signal waited on.
		TeachPcRule.untilToast(app, "同步完成！", 6000);
	}

	@Test
	public void chapterResourcesAreDownloadedAndSentToThePc() throws Exception {
		SchoolServer server = AppRunner.server();
		File resources = new File(AppConfig.externalStorageDir + "/unxin/resources/");
		syncFirstChapter(server);
		assertEquals("同步完成！", app.lastToast());
		// Each resource is resolved through one of the two file-url paths, so only the sum is
		// fixed at 3.
		assertEquals(3, server.posted("url_cloud_resource_fileUrl").size() + server.posted("url_cloud_upload_fileUrl").size());
		File[] downloaded = resources.listFiles();
		assertNotNull(downloaded);
		int chapterFiles = 0;
		for (File f : downloaded) {
			// Counts names with the chapter prefix and a four-digit suffix before .txt or .html;
			// "…-0001.txt" matches, while "…-12.txt" does not.
			if (f.getName().startsWith("语文第一单元") && f.getName().matches(".*-\\d{4}\\.(txt|html)")) {
				chapterFiles++;
			}
		}
		assertEquals(3, chapterFiles);

		// reopened, the local tab lists the resource folder: all selected and sent to the PC
		FragmentActivity screen = (FragmentActivity) app.start(app.intentFor(".activity.cloudfolder.CloudFolderActivity"));
		app.settle(500);
		LocalFolderFragment local = fragment(screen, LocalFolderFragment.class);
		in(local, "tv_all_select").performClick();
		in(local, "tv_upload").performClick();
		TeachPcRule.untilToast(app, "上传完成！", 8000);
		assertEquals("上传完成！", app.lastToast());
		// Each downloaded file must exist under the same name in the PC folder with identical
		// bytes.
		for (File f : downloaded) {
			File onPc = new File(pc.folder(), f.getName());
			assertTrue("not on the PC: " + f.getName() + " " + pc.commands(), onPc.isFile());
			assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(onPc.toPath()));
		}
		assertFalse(pc.commands().isEmpty());
	}

	@Test
	public void resourcesTitledWithAPercentSignAreDownloaded() throws Exception {
		SchoolServer server = AppRunner.server();
		SchoolServer.Answer fileUrl = server.answerOf("url_cloud_resource_fileUrl");
		// Wraps the normal answer and rewrites its second element, replacing everything from
		// "title=" up to the next quote with "title=100%25.txt", for example "title=a.txt\""
		// becomes "title=100%25.txt\"".
		SchoolServer.Answer percent = p -> {
			Object[] a = fileUrl.answer(p);
			a[1] = ((String) a[1]).replaceAll("title=[^\"]*", "title=100%25.txt");
			return a;
		};
		server.answer("url_cloud_resource_fileUrl", percent);
		server.answer("url_cloud_upload_fileUrl", percent);
		// Starts empty so the cleanup loop has nothing to delete if syncing fails before the
		// listing.
		File[] got = new File[0];
		try {
			syncFirstChapter(server);
			got = new File(AppConfig.externalStorageDir + "/unxin/resources/").listFiles((d, n) -> n.startsWith("100%-"));
			assertEquals("同步完成！", app.lastToast());
			assertEquals(3, got.length);
		} finally {
			// Puts the normal answer back on both paths, so later tests see the usual titles.
			server.answer("url_cloud_resource_fileUrl", fileUrl);
			server.answer("url_cloud_upload_fileUrl", fileUrl);
			for (File f : got) {
				f.delete();
			}
		}
	}
}
