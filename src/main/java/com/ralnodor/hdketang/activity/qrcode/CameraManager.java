/*
 * Drives the back camera for scanning. openDriver opens the camera, binds it to the surface and
 * configures it: it picks the preview size, focus mode and a 90-degree display rotation.
 * startPreview and stopPreview track whether the preview is running. requestPreviewFrame delivers
 * a single frame to a Handler only while the preview runs, and the caller must ask again for each
 * further frame. All public methods are synchronized, so the decode thread and the main thread
 * share the camera state safely.
 */
package com.ralnodor.hdketang.activity.qrcode;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * 扫码用的相机：打开/关闭后置相机，把预览画到 SurfaceHolder 上，按需要把一帧预览数据交给识别线程。
 * 画面竖屏显示（预览旋转 90 度），预览尺寸取与屏幕比例最接近且不超过 1920 宽的一档。
 */
public class CameraManager {
	private static final String TAG = "CameraManager";
	private static final int MAX_PREVIEW_WIDTH = 1920;

	private final Context context;
	private Camera camera;
	private boolean previewing;
	private Point screenResolution;
	/**
	 * Preview size in camera (landscape) coordinates, width × height. This is also the frame size
	 * sent with every delivered frame.
	 */
	private Point previewResolution;

	public CameraManager(Application application) {
		this.context = application;
	}

	/**
	 * 打开相机并把预览输出到 holder。已打开时不再打开。
	 *
	 * @throws IOException 预览输出不能设置时
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		// An already open camera is reused, so calling this again only rebinds the holder and
		// reconfigures.
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
		}
		camera.setPreviewDisplay(holder);
		configure(camera);
	}

	private void configure(Camera cam) {
		Point screen = getScreenResolution();
		try {
			Camera.Parameters parameters = cam.getParameters();
			previewResolution = choosePreviewSize(parameters, screen);
			if (previewResolution != null) {
				parameters.setPreviewSize(previewResolution.x, previewResolution.y);
			}
			List<String> focusModes = parameters.getSupportedFocusModes();
			// Continuous-picture focus is preferred, then auto focus. If neither is supported, the
			// camera's default focus mode is kept.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			cam.setParameters(parameters);
		} catch (RuntimeException e) {
			// 有的相机不接受某些参数，用默认参数继续
			Log.w(TAG, "camera rejected parameters", e);
			// Cleared so that the fallback below reads the size the camera actually uses.
			previewResolution = null;
		}
		// Only the on-screen preview is rotated. Frame data stays in sensor orientation, which is
		// why sizes are kept landscape.
		cam.setDisplayOrientation(90);
		if (previewResolution == null) {
			Camera.Size size = cam.getParameters().getPreviewSize();
			// Fallback: if the camera reports no size, the screen is swapped to landscape. For
			// example, a 1080×1920 screen gives (1920, 1080).
			previewResolution = size == null ? new Point(screen.y, screen.x) : new Point(size.width, size.height);
		}
	}

	/**
	 * 预览尺寸按横向（相机坐标）比较：与屏幕长宽比最接近，同等时取较大的一档。
	 */
	static Point choosePreviewSize(Camera.Parameters parameters, Point screen) {
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		int longSide = Math.max(screen.x, screen.y);
		int shortSide = Math.min(screen.x, screen.y);
		// A zero short side gives a ratio of 0. The closest size is then still chosen, just by its
		// raw aspect ratio.
		double screenRatio = shortSide == 0 ? 0 : (double) longSide / shortSide;
		Camera.Size best = null;
		double bestDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			// Sizes wider than 1920 and sizes with zero height are never chosen. If all sizes are
			// excluded, the method returns null.
			if (size.width > MAX_PREVIEW_WIDTH || size.height == 0) {
				continue;
			}
			double diff = Math.abs((double) size.width / size.height - screenRatio);
			// Differences within 0.001 count as equal, and the wider size wins. On a 1080×1920
			// screen the ratio is 1.778: 1280×720 and 1920×1080 both differ by 0, so 1920×1080 is
			// chosen.
			if (best == null || diff < bestDiff - 0.001
					|| (Math.abs(diff - bestDiff) <= 0.001 && size.width > best.width)) {
				best = size;
				bestDiff = diff;
			}
		}
		return best == null ? null : new Point(best.width, best.height);
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			// The preview is stopped, and its callback cleared, before the camera is released.
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			// The pending one-shot callback is removed so that no frame arrives after the preview
			// stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * 取下一帧预览：帧数据作为 obj（byte[]），宽、高作为 arg1、arg2，以 what 发给 handler。
	 */
	public synchronized void requestPreviewFrame(final Handler handler, final int what) {
		if (camera == null || !previewing || handler == null) {
			return;
		}
		// A one-shot callback delivers exactly one frame per request. The receiver decides whether
		// to request another.
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera cam) {
				Point size = previewResolution;
				if (size == null) {
					Camera.Size s = cam.getParameters().getPreviewSize();
					size = new Point(s.width, s.height);
				}
				handler.obtainMessage(what, size.x, size.y, data).sendToTarget();
			}
		});
	}

	/** 屏幕尺寸（像素），x 为宽、y 为高 */
	public synchronized Point getScreenResolution() {
		// Measured once and cached. Later calls return the same Point object.
		if (screenResolution == null) {
			WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenResolution = size;
		}
		return screenResolution;
	}
}
