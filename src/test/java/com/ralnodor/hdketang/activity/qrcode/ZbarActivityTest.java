package com.ralnodor.hdketang.activity.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ralnodor.hdketang.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Scan a QR code: the ⊕ menu's 扫一扫 opens the scanner; a camera frame holding a QR code opens the result
 * screen with the code's text (without the decoder's "type=…|data=" prefix) as extra "result", and the result
 * screen opens that address.
 */
@RunWith(RobolectricTestRunner.class)
public class ZbarActivityTest {

	private static final String ZBAR = AppRunner.PKG + ".activity.qrcode.ZbarActivity";
	private static final String RESULT = AppRunner.PKG + ".activity.qrcode.QrFinderResultActivity";

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The QR code (version 1, no quiet zone) of the text "http://a.cn/x42"; '#' is a dark module. */
	private static final String[] QR_CODE = {
		"#######...#.#.#######",
		"#.....#.###.#.#.....#",
		"#.###.#...#...#.###.#",
		"#.###.#.##..#.#.###.#",
		"#.###.#..#.#..#.###.#",
		"#.....#.#...#.#.....#",
		"#######.#.#.#.#######",
		".........#..#........",
		"#####.###..###.#.#.#.",
		"#..##...####...######",
		"...##.####..##....##.",
		".#..#....##.#...###..",
		".#..###.##....#.##..#",
		"........##.#.######.#",
		"#######.##.##.##..##.",
		"#.....#...##.#..#####",
		"#.###.#.####..#.##.##",
		"#.###.#.###....##.#..",
		"#.###.#.#.#.####..#..",
		"#.....#.#.#..#.##.#..",
		"#######.####..####.#."
	};

	/** A preview frame (NV21) of the given size whose luminance plane shows QR_CODE in the middle, on white. */
	private static byte[] frameWithQrCode(int width, int height) {
		int modules = QR_CODE.length;
		int scale = Math.min(width, height) / (modules + 8);
		byte[] frame = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 0xff);
		int left = (width - modules * scale) / 2;
		int top = (height - modules * scale) / 2;
		for (int y = 0; y < modules * scale; y++) {
			for (int x = 0; x < modules * scale; x++) {
				if (QR_CODE[y / scale].charAt(x / scale) == '#') {
					frame[(top + y) * width + left + x] = 0;
				}
			}
		}
		return frame;
	}

	@Test
	public void decodedCodeOpensTheResultScreen() throws Exception {
		AppRunner app = new AppRunner(false);
		try {
			app.signedInOnMain("p_li", "123456");
			// the camera allowed (the device's part), the ⊕ menu of the parent's first tab, 扫一扫
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
					Manifest.permission.READ_EXTERNAL_STORAGE);
			app.start(app.intentFor(".activity.homework.PHWMainActivity"));
			app.press("image_btn_right");
			View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			menu.findViewById(menu.getResources().getIdentifier("saoyisao", "id", AppRunner.PKG)).performClick();
			Activity activity = app.next(5000);
			assertEquals(ZBAR, activity.getClass().getName());
			((SurfaceHolder.Callback) activity).surfaceCreated(new SurfaceView(activity).getHolder());

			// the camera's frame
			Object cameraManager = activity.getClass().getMethod("getCameraManager").invoke(activity);
			Camera camera = (Camera) field(cameraManager, "camera");
			Point size = (Point) field(cameraManager, "previewResolution");
			shadowOf(camera).invokePreviewCallback(frameWithQrCode(size.x, size.y));
			Activity result = app.next(5000);
			assertNotNull("no result screen opened", result);
			assertEquals(RESULT, result.getClass().getName());
			assertEquals("http://a.cn/x42", result.getIntent().getStringExtra("result"));
			// the result screen opens the scanned address in its web view
			assertEquals("http://a.cn/x42", shadowOf((android.webkit.WebView) app.view("scan_result_webview")).getLastLoadedUrl());
		} finally {
			app.close();
		}
	}
}
