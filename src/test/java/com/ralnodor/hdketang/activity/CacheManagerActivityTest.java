package com.ralnodor.hdketang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.constant.AppConfig;
import com.ralnodor.hdketang.entity.FileItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The cache manager: it lists the downloaded resource files, and deletes only the ones selected
 * (after the user confirms), leaving the others on disk and in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerActivityTest {

	private AppRunner app;
	private java.security.Policy jvmPolicy;

	/**
	 * FileUtils.listAllFiles asks a new SecurityManager for read access: a no-op on Android, refused by a
	 * desktop JVM's default policy; the test grants it as Android does.
	 */
	@Before
	public void setUp() {
		jvmPolicy = java.security.Policy.getPolicy();
		java.security.Policy.setPolicy(new java.security.Policy() {
			@Override
			public boolean implies(java.security.ProtectionDomain domain, java.security.Permission permission) {
				return true;
			}
		});
		app = new AppRunner(false);
	}

	@After
	public void tearDown() {
		java.security.Policy.setPolicy(jvmPolicy);
		if (app != null) {
			app.close();
		}
	}

	private static File download(File dir, String name) throws Exception {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[2048]);
		out.close();
		return f;
	}

	private static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void deletesOnlyTheSelectedFiles() throws Exception {
		File dir = new File(AppConfig.externalStorageDir + "/unxin/resources/");
		dir.mkdirs();
		download(dir, "课件一.ppt");
		download(dir, "朗读.mp3");

		app.start(app.intentFor(".activity.CacheManagerActivity"));
		app.settle(800);
		ListView list = (ListView) app.view("list_view");
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(app.view("nothing").getVisibility() == View.VISIBLE);

		// nothing selected: delete asks nothing and deletes nothing
		android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		touch(app.view("button_delete"));
		assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());

		FileItem chosen = (FileItem) list.getAdapter().getItem(0);
		FileItem kept = (FileItem) list.getAdapter().getItem(1);
		list.getAdapter().getView(0, null, list).findViewById(
				app.current().getResources().getIdentifier("iv_select", "id", AppRunner.PKG)).performClick();
		touch(app.view("button_delete"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle(800);

		assertFalse(new File(chosen.getPath()).exists());
		assertTrue(new File(kept.getPath()).exists());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(kept.getPath(), ((FileItem) list.getAdapter().getItem(0)).getPath());
	}
}
