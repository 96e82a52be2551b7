/*
 * Scan screen. onCreate builds the layout in code: a title bar, and below it the camera
 * SurfaceView with a FinderView overlay, filling the rest of the screen. Each onResume creates a
 * new CameraManager and CaptureHandler and opens the camera once the surface exists. Each onPause
 * closes both. CaptureHandler calls back through Host: getCameraManager supplies the camera, and
 * handleDecode receives the result, opens the result screen and finishes this one.
 */
package com.ralnodor.hdketang.activity.qrcode;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.util.Logger;

import java.io.IOException;

/**
 * 扫一扫：相机预览上画取景框，识别到二维码或条码后把内容（extra "result"）交给 QrFinderResultActivity 显示。
 */
public class ZbarActivity extends BaseActivity implements SurfaceHolder.Callback, CaptureHandler.Host {

	private CameraManager cameraManager;
	private CaptureHandler captureHandler;
	private InactivityTimer inactivityTimer;
	private SurfaceView surfaceView;
	/**
	 * True between surfaceCreated and surfaceDestroyed. It decides whether onResume can open the
	 * camera immediately or must wait for the callback.
	 */
	private boolean hasSurface = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView titleView = new TextView(this);
		titleView.setText("扫一扫");
		titleView.setTextSize(17);
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER);
		titleView.setBackgroundColor(getResources().getColor(R.color.bg_title));
		// Padding values are raw pixels, not dp.
		titleView.setPadding(0, 24, 0, 24);
		root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		FrameLayout frame = new FrameLayout(this);
		surfaceView = new SurfaceView(this);
		frame.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(new FinderView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Height 0 with weight 1 makes the preview area take all the space below the title.
		root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);

		// Created once per activity, so the five-minute countdown spans pauses. It is suspended
		// while paused.
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new camera manager and capture handler on every resume. onPause closes and drops both.
		cameraManager = new CameraManager(getApplication());
		captureHandler = new CaptureHandler(this);
		SurfaceHolder holder = surfaceView.getHolder();
		if (hasSurface) {
			// 暂停后回来时 surface 还在，surfaceCreated 不会再来
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
		inactivityTimer.onResume();
	}

	@Override
	protected void onPause() {
		if (captureHandler != null) {
			// The capture handler is closed before the camera is released, so no frame request
			// reaches a closed camera.
			captureHandler.close();
			captureHandler = null;
		}
		inactivityTimer.onPause();
		if (cameraManager != null) {
			cameraManager.closeDriver();
		}
		if (!hasSurface) {
			// Without a surface, the callback is removed so a surface created while paused cannot
			// open the camera.
			surfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder holder) {
		// Guards against opening twice when surfaceCreated and onResume both reach here.
		if (cameraManager.isOpen()) {
			return;
		}
		try {
			cameraManager.openDriver(holder);
			// The decode loop starts only after the camera has opened successfully.
			captureHandler.restartPreviewAndDecode();
		} catch (IOException e) {
			Logger.logException(e);
			// A camera that fails to open ends the screen with a toast. No retry is attempted.
			showCameraError();
		} catch (RuntimeException e) {
			Logger.logError("Unexpected error initializing camera");
			showCameraError();
		}
	}

	private void showCameraError() {
		Toast.makeText(this, "无法打开相机，请检查相机权限", Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	public void handleDecode(String text) {
		// Resets the inactivity countdown before the screen hands over the result and finishes.
		inactivityTimer.onActivity();
		Intent intent = new Intent(this, QrFinderResultActivity.class);
		intent.putExtra("result", text);
		startActivity(intent);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag makes the next onResume wait for surfaceCreated again.
		hasSurface = false;
	}
}
