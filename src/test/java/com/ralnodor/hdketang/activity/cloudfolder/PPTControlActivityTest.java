/*
 * Builds a small three-slide .pptx in the resource folder, then opens the PPT control screen,
 * which must report a connection to the PC. The file is picked in the file chooser, and the
 * chooser's result is handed back to the control screen by hand. A click on play must send the
 * file to the PC and show page 1. A tap near the right edge must turn the PC to page 2.
 */
package com.ralnodor.hdketang.activity.cloudfolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.GridView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.constant.AppConfig;
import com.valrivel.teachHelper.TeachPc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Control a PPT on the teaching PC: the file chosen in the file chooser is sent to the PC and opened
 * there, and a tap on the right half of the screen turns the PC to the next page.
 */
@RunWith(RobolectricTestRunner.class)
public class PPTControlActivityTest {

	private AppRunner app;
	private TeachPc pc;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
		TeachPcRule.switchOff(pc);
	}

	@Test
	public void chosenPresentationOpensOnThePcAndPages() throws Exception {
		AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("t_wang", "123456");
		pc = TeachPcRule.switchOn();
		File dir = new File(AppConfig.externalStorageDir + "/unxin/resources/");
		// Creates the folder the file chooser lists, since it may not exist yet.
		dir.mkdirs();
		File ppt = new File(dir, "第一课.pptx");
		// A .pptx is a zip archive; three entries ppt/slides/slide1.xml to slide3.xml give it
		// three slides.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ppt));
		for (int i = 1; i <= 3; i++) {
			zip.putNextEntry(new ZipEntry("ppt/slides/slide" + i + ".xml"));
			zip.write(("<p:sld>" + i + "</p:sld>").getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();

		Activity control = app.start(app.intentFor(".activity.cloudfolder.PPTControlActivity"));
		TeachPcRule.untilToast(app, "连接成功！", 5000);
		assertEquals("PC: " + pc.commands(), "连接成功！", app.lastToast());

		app.press("btn_ppt_select");
		// Peeked before next() takes the chooser, so the request intent is still available for
		// receiveResult.
		Intent chooserIntent = shadowOf(control).peekNextStartedActivityForResult().intent;
		Activity chooser = app.next(2000);
		assertNotNull(chooser);
		GridView grid = (GridView) app.view("gvFileChooser");
		int at = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// The last row whose file name matches is used; -1 stays when none matches.
			if (((com.ralnodor.hdketang.entity.FileInfo) grid.getAdapter().getItem(i)).getFileName().equals(ppt.getName())) {
				at = i;
			}
		}
		assertTrue("the chooser does not list " + ppt, at >= 0);
		grid.performItemClick(null, at, at);
		// The chooser finishes on the pick, and its result code and intent are passed to the
		// control screen below.
		assertTrue(chooser.isFinishing());
		shadowOf(control).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());

		control.findViewById(control.getResources().getIdentifier("iv_ppt_play", "id", AppRunner.PKG))
				.performClick();
		// Page 1 shows that the file reached the PC and was opened there.
		TeachPcRule.until(app, () -> pc.page() == 1, 4000);
		app.settle(500);
		assertTrue("not sent to the PC: " + pc.commands(), new File(pc.folder(), ppt.getName()).isFile());
		assertEquals(1, pc.page());

		// Ten pixels in from the right edge, which lies in the right half of the screen for any
		// display wider than 20 pixels.
		int right = control.getResources().getDisplayMetrics().widthPixels - 10;
		// A down event at time 0 followed by an up event at time 10 at the same point forms the
		// tap.
		control.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, 300, 0));
		control.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, right, 300, 0));
		TeachPcRule.until(app, () -> pc.page() == 2, 3000);
		assertEquals(2, pc.page());
	}
}
