/*
 * Lets the user pick a photo and send it to the connected PC through UpnpManager. On create it
 * checks Wi-Fi, then either opens the picker at once when a server is already active or starts a
 * connection through connectDevice. A picked photo is displayed and sent with uploadPhoto, then a
 * rocket animation plays and the picker opens again for another photo; the end of the animation
 * turns the button back into an open button. EventBus events received between onStart and onStop
 * drive the connection. A found device is selected and a successful connect opens the picker. A
 * failed connect, type 8, or the loss of the selected server with no device left closes the
 * screen.
 */
package com.ralnodor.hdketang.activity.cloudfolder;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.DeviceEntity;
import com.ralnodor.hdketang.entity.PCEventEntity;
import com.ralnodor.hdketang.util.FileUtils;
import com.ralnodor.hdketang.util.ImagePickHelper;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.NetworkStatusUtil;
import com.ralnodor.hdketang.util.PictureUtil;
import com.ralnodor.hdketang.util.UpnpManager;
import com.ralnodor.hdketang.util.FolderHelper;
import com.ralnodor.hdketang.widget.PickCallback;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoSharedActivity extends BaseActivity implements View.OnClickListener {

	private Button uploadButton;
	private Button cancelButton;

	private Context context;
	private Timer timer;
	private String filePath;
	private ImageView imageView;
	private ImagePickHelper uploadHelper;
	private FolderHelper wifiChecker;
	/**
	 * True while the button opens the picker. It turns false after a photo is picked, so the
	 * button sends filePath again until the animation's end resets it.
	 */
	private boolean readyToOpen = true;
	/**
	 * Stops the connect-success event from opening the picker while the screen is in the
	 * background.
	 */
	private boolean paused = false;

	/**
	 * Message 0 comes from the search timer after 15000 ms. Retry searches again, and the other
	 * choice closes the screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					dismissLoading();
					showConfirmDialog("提醒", "无法连接教学机，请检查教学机是否开启!是否重试？", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							connectDevice();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							closeActivity();
						}
					}, null);
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * A picked path is shown and sent at once, and the button becomes an upload button; cancelling
	 * the picker closes the screen.
	 */
	PickCallback uploadCallback = new PickCallback() {

		@Override
		public void onPicked(String path) {
			Logger.logInfo(FileUtils.getFileName(path));
			uploadButton.setText("上传");
			readyToOpen = false;
			filePath = path;
			showImage(path);
			startUpload();
		}

		@Override
		public void onCancel() {
			closeActivity();
		}
	};

	private Bitmap loadBitmap(String path) {
		// Decoded against the screen width and height rather than at the file's full size.
		return PictureUtil.decodeSampledBitmap(path, screenWidth, screenHeight);
	}

	private void readExtras() {
		if (getIntent().getExtras() != null) {
		}
	}

	private void showImage(String path) {
		imageView.setImageBitmap(loadBitmap(path));
	}

	private void initViews() {
		((TextView) findViewById(R.id.title)).setText("照片共享");
		initTitleBar();

		imageView = (ImageView) findViewById(R.id.iv_content);
		uploadButton = (Button) findViewById(R.id.btn_upload);
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		uploadButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

	}

	/**
	 * Sends the current filePath, starts the animation and reopens the picker so that the next
	 * photo can be chosen.
	 */
	private void startUpload() {
		UpnpManager.getInstance().uploadPhoto(filePath);
		playRocketAnimation();
		uploadHelper.showPickDialog();
	}

	private void playRocketAnimation() {
		// The animation starts 150 ms after the upload call. The rocket view is visible only while
		// it runs.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				View mRocketView = findViewById(R.id.rocket);
				Animation mRocketAnim = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.rocket);
				mRocketAnim.setAnimationListener(new AnimationEndListener(mRocketView));
				mRocketView.startAnimation(mRocketAnim);
			}
		}, 150);
	}

	@Override
	protected void onDeviceState(int state) {
		// A device state of 0 closes the screen with reason 0 unless wifiChecker reports enabled.
		if (state == 0) {
			if (!wifiChecker.isEnabled()) {
				onServerDisconnect(0);
			}
		}
	}

	@Override
	protected void onWifiState(boolean connected) {
		// A Wi-Fi loss closes the screen only if the network util also reports Wi-Fi as
		// disconnected.
		if (!connected) {
			if (!NetworkStatusUtil.getInstance().isWifiConnected(context)) {
				onServerDisconnect(0);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Picker results are passed on to uploadHelper, which was built with uploadCallback.
		if (uploadHelper != null) {
			uploadHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	/***
	 * 提示断开原因，停止UPnP并关闭页面
	 * @param code 断开原因代码
	 */
	private synchronized void onServerDisconnect(int code) {
		String msg = getResources().getString(UpnpManager.getErrorMessageRes(code));
		Logger.logError("server disconnect reason: " + msg);
		showToast(msg);

		UpnpManager.getInstance().stopUpnp();
		closeActivity();
	}

	private void closeActivity() {
		finish();
	}

	/***搜索服务器*/
	private boolean connectDevice() {
		boolean searching = false;
		if (!UpnpManager.getInstance().isServerActive()) {
			boolean connected = UpnpManager.getInstance().connect(context);
			dismissDialog();
			dismissLoading();
			if (!connected) {
				showMessageDialog("提示", "正在查找设备...", null).setCancelable(false);
				timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						UpnpManager.getInstance().stopUpnp();
						handler.sendEmptyMessage(0);
					}
				}, 15000);
			}
			searching = true;
		}

		return searching;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel:
				closeActivity();
				break;
			case R.id.btn_upload:
				if (!readyToOpen) {
					startUpload();
				} else {
					uploadHelper.showPickDialog();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_photo_shared);
		context = this;

		uploadHelper = new ImagePickHelper(this, uploadCallback);

		readExtras();
		initViews();

		wifiChecker = new FolderHelper(context);

		// With Wi-Fi disconnected and wifiChecker disabled, the screen closes right away.
		if (!NetworkStatusUtil.getInstance().isWifiConnected(context) && !wifiChecker.isEnabled()) {
			showToast("请检查WIFI是否打开！");
			closeActivity();
		} else if (!connectDevice()) {
			uploadHelper.showPickDialog();
		}
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		// Cancelling the timer and removing any pending message 0 keeps the retry dialog from
		// appearing after the screen is destroyed.
		handler.removeMessages(0);
		super.onDestroy();
	}

	/**
	 * Accepts any event object and acts only on PCEventEntity; type 2 is a device found, 3 a lost
	 * device, 5 a connect result, 6 upload progress, and 8 a disconnect.
	 */
	public void onEventMainThread(Object event) {
		if (event == null) return;
		if (event instanceof PCEventEntity) {
			PCEventEntity pcEvent = (PCEventEntity) event;
			switch (pcEvent.getType()) {
				case 2:
					dismissLoading();
					dismissDialog();
					if (timer != null) {
						timer.cancel();
					}
					if (!UpnpManager.getInstance().isServerActive()) {
						Logger.logInfo("found server: " + ((DeviceEntity) pcEvent.getData()).uuid);
						UpnpManager.getInstance().selectDevice(context, null);
					}
					break;
				case 3:
					// Only the loss of the selected server matters. With no devices left the
					// screen closes; otherwise the user picks another.
					if (((String) pcEvent.getData()).equals(UpnpManager.getInstance().getSelectedServer())) {
						UpnpManager.getInstance().setServerActive(false);
						List<DeviceEntity> devices = UpnpManager.getInstance().getDevices();
						if (devices == null || devices.size() == 0) {
							onServerDisconnect(1);
						} else {
							UpnpManager.getInstance().showDeviceChooser(context, devices);
						}
					}
					break;
				case 5:
					// Code 0 means connected and opens the picker unless the screen is paused; any
					// other code shows the message and closes the screen.
					if (pcEvent.getCode() == 0) {
						showToast("连接成功！");
						UpnpManager.getInstance().setServerActive(true);
						if (!paused) {
							uploadHelper.showPickDialog();
						}
					} else {
						UpnpManager.getInstance().setServerActive(false);
						showToast(pcEvent.getMessage());
						closeActivity();
					}
					break;
				case 6:
					// Data is "channel:progress"; the photo's upload ends with 100 when the PC has
					// stored it, or with -1 when it failed.
					String progress = ((String) pcEvent.getData()).split(":")[1];
					if ("100".equals(progress)) {
						showToast("上传成功");
					} else if ("-1".equals(progress)) {
						showToast(R.string.tips_upload_photo_failure);
					}
					break;
				case 8:
					onServerDisconnect(1);
					break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		if (uploadHelper != null) {

			// Closes any picker dialog still open when the screen leaves the foreground.
			uploadHelper.dismissDialog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered from onStart to onStop, so events still arrive while the screen is paused,
		// which is why the paused flag is checked.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Makes the animated view visible when the animation starts and hides it at the end; the view
	 * can be swapped through setAnimatedView.
	 */
	public class AnimationEndListener implements Animation.AnimationListener {

		private View mAnimatedView;

		public AnimationEndListener(View animatedView) {
			mAnimatedView = animatedView;
		}

		public void setAnimatedView(View animatedView) {
			mAnimatedView = animatedView;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (mAnimatedView != null) mAnimatedView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		/**
		 * The button reset follows the end of the animation; the upload's result is shown when
		 * uploadPhoto reports it (event 6).
		 */
		@Override
		public void onAnimationEnd(Animation animation) {
			if (mAnimatedView != null) mAnimatedView.setVisibility(View.GONE);
			uploadButton.setText("打开");
			readyToOpen = true;
		}
	}
}
