package com.ralnodor.hdketang.activity.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralnodor.hdketang.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Job 51, scan a QR code: a camera frame holding a QR code opens the result screen with the code's text (without
 * the decoder's "type=…|data=" prefix) as extra "result", and the result screen opens that address.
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
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ZBAR);
		Activity activity = Robolectric.buildActivity(cls).setup().get();
		SurfaceHolder holder = new SurfaceView(activity).getHolder();
		((SurfaceHolder.Callback) activity).surfaceCreated(holder);

		Object cameraManager = cls.getMethod("getCameraManager").invoke(activity);
		Camera camera = (Camera) field(cameraManager, "camera");
		Point size = (Point) field(cameraManager, "previewResolution");
		shadowOf(camera).invokePreviewCallback(frameWithQrCode(size.x, size.y));

		Intent started = null;
		for (int i = 0; i < 250 && started == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull("no result screen opened", started);
		assertEquals(RESULT, started.getComponent().getClassName());
		assertEquals("http://a.cn/x42", started.getStringExtra("result"));

		// the result screen opens the scanned address in its web view
		Activity result = Robolectric.buildActivity(Class.forName(RESULT).asSubclass(Activity.class), started).setup().get();
		android.webkit.WebView web = (android.webkit.WebView) result.findViewById(
				result.getResources().getIdentifier("scan_result_webview", "id", AppRunner.PKG));
		assertEquals("http://a.cn/x42", shadowOf(web).getLastLoadedUrl());
	}
}
