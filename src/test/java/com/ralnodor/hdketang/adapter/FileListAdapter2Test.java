package com.ralnodor.hdketang.adapter;

import static org.junit.Assert.assertEquals;

import com.ralnodor.hdketang.adapter.callback.FileSelectListener;
import com.ralnodor.hdketang.entity.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache manager: ticking files marks them for deletion, and the screen shows the total size of the
 * ticked files; "select all" sets the count and the size follows the flags.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the adapter alone, without the app's start-up work
public class FileListAdapter2Test {

	private long reportedSize = -1;

	@Test
	public void selectedSizeIsTheSumOfTickedFiles() {
		List<FileItem> files = new ArrayList<FileItem>();
		files.add(new FileItem("a", "/c/a", 100, "jpg"));
		files.add(new FileItem("b", "/c/b", 250, "amr"));
		files.add(new FileItem("c", "/c/c", 1000, "pdf"));
		FileListAdapter2 adapter = new FileListAdapter2(RuntimeEnvironment.getApplication(), files,
				new FileSelectListener() {
					@Override
					public void onSelectedSizeChanged(long filesSize) {
						reportedSize = filesSize;
					}

					@Override
					public void onOpenFile(String path) {
					}
				});

		adapter.toggle(0);
		adapter.toggle(2);
		assertEquals(1100, reportedSize);
		assertEquals(2, adapter.getSelectedCount());

		adapter.toggle(0);
		assertEquals(1000, reportedSize);
		assertEquals(1, adapter.getSelectedCount());

		for (FileItem f : files) {
			f.setDeleteFlag(true);
		}
		adapter.setSelectedCount(files.size());
		assertEquals(1350, reportedSize);
	}
}
