package com.ralnodor.hdketang.widget;

import static org.junit.Assert.assertEquals;

import com.ralnodor.hdketang.entity.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud folder sync / upload: the dialog shows the first file not yet marked as transferred, with
 * its number, and each new file starts at 0%.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the widget alone, without the app's start-up work
public class UploadProgressDialogTest {

	@Test
	public void nextFileFollowsTheTransferredMarks() {
		List<FileInfo> files = new ArrayList<FileInfo>();
		files.add(new FileInfo("/d/a.ppt", "a.ppt", false));
		files.add(new FileInfo("/d/b.ppt", "b.ppt", false));
		files.add(new FileInfo("/d/c.ppt", "c.ppt", false));
		UploadProgressDialog dialog = new UploadProgressDialog(RuntimeEnvironment.getApplication());
		dialog.setFiles(files);
		assertEquals(0, dialog.getCurrentIndex());

		dialog.setProgress(60);
		files.get(0).setUpload(true);
		dialog.nextFile();
		assertEquals(1, dialog.getCurrentIndex());
		assertEquals(0, dialog.getProgress());

		files.get(1).setUpload(true);
		files.get(2).setUpload(true);
		dialog.refresh();
		assertEquals(2, dialog.getCurrentIndex());
	}
}
