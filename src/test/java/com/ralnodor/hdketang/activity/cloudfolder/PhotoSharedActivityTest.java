package com.ralnodor.hdketang.activity.cloudfolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.valrivel.teachHelper.TeachPc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Job 48, share a photo to the teaching PC: the screen finds the PC on the network, logs in, and a picked
 * photo arrives whole in the PC's photos folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSharedActivityTest {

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
	public void pickedPhotoArrivesOnThePc() throws Exception {
		AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("t_wang", "123456");
		pc = TeachPcRule.switchOn();

		PhotoSharedActivity screen = (PhotoSharedActivity) app.start(app.intentFor(".activity.cloudfolder.PhotoSharedActivity"));
		TeachPcRule.untilToast(app, "连接成功！", 5000);
		assertEquals("PC: " + pc.commands(), "连接成功！", app.lastToast());

		File photo = File.createTempFile("class-photo", ".jpg");
		byte[] bytes = new byte[50000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 31);
		}
		Files.write(photo.toPath(), bytes);
		screen.uploadCallback.onPicked(photo.getAbsolutePath());
		File received = new File(new File(pc.folder(), "photos"), photo.getName());
		TeachPcRule.until(app, () -> pc.commands().contains("photo " + photo.getName()), 3000);
		assertTrue("photo not on the PC: " + pc.commands(), received.isFile());
		assertArrayEquals(bytes, Files.readAllBytes(received.toPath()));
	}
}
