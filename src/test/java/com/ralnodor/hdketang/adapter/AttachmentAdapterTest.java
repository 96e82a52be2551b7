package com.ralnodor.hdketang.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.entity.AttachDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Attaching pictures to a notice or homework: a new picture goes in before the "+" tile, so the tile
 * stays last and keeps opening the picker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the adapter alone, without the app's start-up work
public class AttachmentAdapterTest {

	private static AttachDescription picture(String path) {
		AttachDescription d = new AttachDescription();
		d.type = AttachDescription.AttachType.PICTURE;
		d.source_url = path;
		return d;
	}

	@Test
	public void newPictureGoesBeforeTheAddTile() {
		List<AttachDescription> items = new ArrayList<AttachDescription>();
		AttachDescription first = picture("/sdcard/a.jpg");
		AttachDescription plus = new AttachDescription();
		plus.isAdd = true;
		items.add(first);
		items.add(plus);
		AttachmentAdapter adapter = new AttachmentAdapter(RuntimeEnvironment.getApplication(), items);

		AttachDescription added = picture("/sdcard/b.jpg");
		adapter.addAndScrollToBottom(added);

		assertEquals(3, adapter.getCount());
		assertSame(added, adapter.getItem(1));
		assertTrue(adapter.getItem(2).isAdd);

		adapter.remove(0);
		assertSame(added, adapter.getItem(0));
		assertEquals(2, adapter.getCount());
	}
}
