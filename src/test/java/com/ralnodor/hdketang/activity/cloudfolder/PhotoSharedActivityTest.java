package com.ralnodor.hdketang.activity.cloudfolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.DeviceMediaStore;
import com.valrivel.teachHelper.TeachPc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Share a photo to the teaching PC: the screen finds the PC on the network, logs in, and a photo taken
 * with the camera (拍照 in the screen's picker) arrives whole in the PC's photos folder and is told as uploaded; a
 * photo the PC did not store is told as failed.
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
	public void photoTakenArrivesOnThePc() throws Exception {
		PhotoSharedActivity screen = connected();
		File photo = takePhoto(screen);
		File received = new File(new File(pc.folder(), "photos"), photo.getName());
		TeachPcRule.until(app, () -> pc.commands().contains("photo " + photo.getName()), 3000);
		assertTrue("photo not on the PC: " + pc.commands(), received.isFile());
		assertArrayEquals(photoBytes(), Files.readAllBytes(received.toPath()));
		TeachPcRule.untilToast(app, "上传成功", 3000);
		assertEquals("上传成功", app.lastToast());
	}

	@Test
	public void photoNotStoredIsNotToldAsUploaded() throws Exception {
		PhotoSharedActivity screen = connected();
		pc.stop(); // the PC is gone when the photo is sent
		takePhoto(screen);
		TeachPcRule.untilToast(app, "图片上传失败", 3000);
		app.settle(1500); // the rocket animation is over
		assertEquals("图片上传失败", app.lastToast());
	}

	/** The teacher opens the photo screen with the classroom PC on, and the screen connects to it. */
	private PhotoSharedActivity connected() throws Exception {
		AppRunner.server();
		app = new AppRunner(false);
		app.signedInOnMain("t_wang", "123456");
		pc = TeachPcRule.switchOn();
		PhotoSharedActivity screen = (PhotoSharedActivity) app.start(app.intentFor(".activity.cloudfolder.PhotoSharedActivity"));
		TeachPcRule.untilToast(app, "连接成功！", 5000);
		assertEquals("PC: " + pc.commands(), "连接成功！", app.lastToast());
		return screen;
	}

	/** 拍照 in the picker the screen opened, and the camera's answer: the photo at the place the app asked for. */
	private static File takePhoto(PhotoSharedActivity screen) throws Exception {
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		Dialog picker = ShadowDialog.getLatestDialog();
		for (View v : picker.getWindow().getDecorView().getTouchables()) {
			if (v instanceof TextView && "拍照".equals(((TextView) v).getText().toString())) {
				v.performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		File photo = new File(DeviceMediaStore.scanned);
		Files.write(photo.toPath(), photoBytes());
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		return photo;
	}

	private static byte[] photoBytes() {
		byte[] bytes = new byte[50000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 31);
		}
		return bytes;
	}
}
