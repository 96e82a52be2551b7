/*
 * Activity that lets the user pick a presentation file, asks a remote UPnP server to open it, and
 * then turns its pages by taps, flings and thumbnail clicks. onCreate checks for WiFi or an
 * enabled hotspot and calls connectDevice, which starts discovery and arms a 15-second timeout
 * that reaches the UI through handler message 0. Server replies arrive as EventBus events in
 * onEventMainThread; an open result picks a layout through setViewState and calls enterPptMode,
 * and a page event moves currentIndex. viewState and pptMode are shared by the back key, the title
 * button and touch handling, and every page command goes through sendControlCommand, which drops
 * commands unless pptMode is on.
 */
package com.ralnodor.hdketang.activity.cloudfolder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.IndexGalleryAdapter;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.constant.AppConfig;
import com.ralnodor.hdketang.entity.DeviceEntity;
import com.ralnodor.hdketang.entity.PCEventEntity;
import com.ralnodor.hdketang.entity.PPTControlRet;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.FileUtils;
import com.ralnodor.hdketang.util.FolderHelper;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.NetworkStatusUtil;
import com.ralnodor.hdketang.util.UpnpManager;
import com.ralnodor.hdketang.widget.MyHorizontalScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PPT 控制窗体。
 */
public class PPTControlActivity extends BaseActivity implements View.OnClickListener, ViewSwitcher.ViewFactory {

	private static final String TAG = "PPTControlActivity";

	/** 主要view **/
	private RelativeLayout pptControllerLayout;// PPT 操作最大布局
	private RelativeLayout fileChooserLayout;// 文件选择布局
	private RelativeLayout noThumbLayout;// PPT 无预览
	private RelativeLayout thumbLayout;// PPT 带预览

	/** 按钮 **/
	private ImageView playView;
	private Button selectButton;
	private Button exitButton;

	/** 其他view **/
	private TextView fileNameView;
	private ImageSwitcher contentSwitcher;
	private MyHorizontalScrollView thumbScrollView;

	/** 变量 **/
	private IndexGalleryAdapter thumbAdapter;// 图片预览和PPT预览的数据适配
	private Timer searchTimer;
	private List<String> imagePaths = new ArrayList<String>();

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	private int screenWidth;
	private int screenHeight;

	/**
	 * Zero-based index of the page last shown, updated only by showPage; next and previous
	 * commands are sent relative to it.
	 */
	private int currentIndex = 0;
	/**
	 * Page total, taken from the image list size on open code 0 or from the reported count on code
	 * 10; it bounds showPage and jump commands.
	 */
	private int pageCount = 0;
	/**
	 * True from enterPptMode until exitPptMode; while false sendControlCommand only logs.
	 */
	private boolean pptMode = false;

	private Intent fileChooserIntent;

	/**
	 * Absolute path from the file chooser; while empty, the play button sends open type 5 with an
	 * empty path instead of type 0.
	 */
	private String pptPath = "";
	private FolderHelper wifiHelper;

	/**
	 * Layout state as used by setViewState: 0 file chooser, 1 presentation without thumbnails, 2
	 * with thumbnails (MODE_THUMB).
	 */
	private int viewState = 0;// 初始状态为选择文件状态

	/** 界面跳转以及操作时请求码 **/
	public static final String FILE_CHOOSER_KEY = "file_chooser";
	private static final int REQUEST_FILE_CHOOSER = 1;

	/** 自定义of手势返回接口 **/
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Logger.logInfo("e1.x:" + e1.getX() + "|e1.y:" + e1.getY() + "\ne2.x:" + e2.getX() + "|e2.y" + e2.getY()
					+ "\nvelocityX:" + velocityX + "|velocityY:" + velocityY);
			// A leftward fling longer than SWIPE_DISTANCE sends type 2 and a rightward one sends
			// type 3; e.g. down at x=400 and up at x=300 gives 100 > 50, so type 2. The velocity
			// test only rejects a zero horizontal velocity.
			if (e1.getX() - e2.getX() > SWIPE_DISTANCE && Math.abs(velocityX) > 0) {
				sendControlCommand(2, currentIndex);
			} else if (e2.getX() - e1.getX() > SWIPE_DISTANCE && Math.abs(velocityX) > 0) {
				sendControlCommand(3, currentIndex);
			}

			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	};

	private Context context;
	/**
	 * INITIAL_INDEX starts the thumbnail strip; CENTER_MARGIN and TAP_SLOP split taps in
	 * onTouchEvent, and SWIPE_DISTANCE is the fling threshold.
	 */
	private static final int INITIAL_INDEX = 0;
	private static final int CENTER_MARGIN = 50;
	private static final int SWIPE_DISTANCE = 50;
	private static final int TAP_SLOP = 20;
	private GestureDetector gestureDetector;

	private float downX = 0;
	private float downY = 0;

	private static final int MODE_THUMB = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ppt_control);
		context = this;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		imageLoader = ImageLoader.getInstance();
		displayOptions = DisplayOptions.defaultOptions();

		initViews();

		wifiHelper = new FolderHelper(context);

		// Continues if the device is on WiFi or is itself hosting a hotspot; otherwise it shows a
		// toast and finishes.
		if (NetworkStatusUtil.getInstance().isWifiConnected(context) || wifiHelper.isWifiApEnabled()) {
			connectDevice();
		} else {
			showToast("请检查WIFI是否打开！");
			closeActivity();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (searchTimer != null) {
			searchTimer.cancel();
		}

		// Drops a pending timeout message so the retry dialog is not raised after destruction; the
		// timer is cancelled above for the same reason.
		if (handler != null) {
			handler.removeMessages(0);
		}

		// Pairs with the register call at the end of initViews.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * @Title: showPage
	 * @Description TODO(滑动到指定PPT页面)
	 * @param index
	 *            PPT 指定页面
	 * @param view
	 *            用于状态设置的View
	 * @param needCmd
	 *            用于发送操作命令
	 */
	private void showPage(int index, View view, boolean needCmd) {
		// The command goes out before the local range check; sendControlCommand repeats the check
		// for type 1 and shows the first/last page toast itself.
		if (needCmd) {
			sendControlCommand(1, index);
		}

		// Valid range is 0..pageCount-1; an out-of-range index only logs and leaves currentIndex
		// unchanged.
		if (pageCount > index && index >= 0) {
			// Only thumbnail mode draws the page locally; in state 1 just currentIndex is tracked.
			if (viewState == MODE_THUMB) {
				if (view != null) {
					view.setBackgroundColor(Color.parseColor("#AAe0793b"));
					view.findViewById(R.id.tv_num).setEnabled(true);
				}

				ImageView imageView = (ImageView) contentSwitcher.getCurrentView();

				// Safe to index because in thumbnail mode pageCount was set from this list's size.
				imageLoader.displayImage(imagePaths.get(index), imageView, displayOptions);
			}
			currentIndex = index;
		} else {
			Log.e(TAG, "index error!->" + index);
		}
	}

	/**
	 * @Title: sendControlCommand
	 * @Description TODO(发送PPT操作请求到Upnp服务端)
	 * @param type
	 *            1=跳转到指定页 | 2=下一页 | 3=上一页
	 * @param index
	 *            就PPT播放方式而言：0为第一张，最大为总页数-1。
	 */
	private void sendControlCommand(int type, int index) {
		if (pptMode) {
			// Only jumps are range-checked; e.g. with pageCount 10, index 10 shows "已到最后" and
			// nothing is sent. Next and previous are sent unchecked.
			if (type == 1) {
				boolean cancle = false;
				if (index < 0) {
					showToast("已到首页");
					cancle = true;
				} else if (index > pageCount - 1) {
					showToast("已到最后");
					cancle = true;
				}
				if (cancle)
					return;
			}
			// The server counts pages from 1, so index 0 is sent as 1.
			UpnpManager.getInstance().sendPptControl(type, index + 1, pptPath);
		} else {
			Log.e(TAG, "not ppt mode.");
		}
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("PPT控制");

		this.findViewById(R.id.image_btn_left).setVisibility(View.VISIBLE);
		// Same state logic as the back key in onKeyDown.
		this.findViewById(R.id.image_btn_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (viewState == 0) {
					closeActivity();
				} else if (viewState == 1 || viewState == 2) {
					setViewState(0);
					exitPptMode();
				}
			}
		});

		/** PPT 操作最大布局 **/
		pptControllerLayout = (RelativeLayout) findViewById(R.id.rl_pptcontroller);
		pptControllerLayout.setBackgroundResource(R.color.white);

		/** 文件选择布局 **/
		fileChooserLayout = (RelativeLayout) findViewById(R.id.rl_ppt_filechooser);
		/** 文件选择Button **/
		selectButton = (Button) findViewById(R.id.btn_ppt_select);
		selectButton.setOnClickListener(this);
		/** 播放Button **/
		playView = (ImageView) findViewById(R.id.iv_ppt_play);
		playView.setOnClickListener(this);
		/** PPT 文件名 TextView **/
		fileNameView = (TextView) findViewById(R.id.tv_ppt_name);
		/** 文件选择页面的跳转Intent **/
		fileChooserIntent = new Intent(this, FileChooserActivity.class);
		fileChooserIntent.putExtra("path", AppConfig.externalStorageDir + "/unxin/resources/");

		/** PPT 无预览 **/
		noThumbLayout = (RelativeLayout) findViewById(R.id.rl_ppt_nothumb);
		/** 退出Button **/
		exitButton = (Button) findViewById(R.id.btn_ppt_exit);
		exitButton.setOnClickListener(this);

		/** PPT 带预览 **/
		thumbLayout = (RelativeLayout) findViewById(R.id.rl_ppt_thumb);
		/** PPT 内容ImageSwitcher **/
		contentSwitcher = (ImageSwitcher) findViewById(R.id.iv_ppt_content);
		// The factory makes the switcher call makeView for its child ImageViews, so it must be set
		// before any image is displayed.
		contentSwitcher.setFactory(this);
		contentSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		contentSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

		gestureDetector = new GestureDetector(this, gestureListener);

		thumbScrollView = (MyHorizontalScrollView) findViewById(R.id.id_horizontalScrollView);
		// The adapter starts with the still-empty list; enterPptMode later gives it the list
		// received from the server.
		thumbAdapter = new IndexGalleryAdapter(this, imagePaths);
		thumbScrollView.setCurrentImageChangeListener(new MyHorizontalScrollView.CurrentImageChangeListener() {

			@Override
			public void onCurrentImageChanged(int position, View centerView) {
			}
		});

		thumbScrollView.setOnItemClickListener(new MyHorizontalScrollView.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				showPage(position, view, true);

			}

		});
		thumbScrollView.initData(thumbAdapter, INITIAL_INDEX);

		EventBus.getDefault().register(this);
	}

	/**
	 * @Title: enterPptMode
	 * @Description TODO(进入PPT模式，PPT播放时触发)
	 */
	private void enterPptMode() {
		pptControllerLayout.setBackgroundResource(R.color.ppt_bg_default);
		pptMode = true;

		// In thumbnail mode the loader's disk and memory caches are cleared and the strip is
		// rebuilt from the new list before the first page is shown.
		if (viewState == 2) {
			imageLoader.clearDiskCache();
			imageLoader.clearMemoryCache();
			thumbAdapter.setImageUrls(imagePaths);
			thumbScrollView.initData(thumbAdapter, INITIAL_INDEX);
		}

		// Shows page 0 without sending a command, since the server has just opened the file at
		// page 1.
		showPage(0, null, false);
	}

	/**
	 * @Title: exitPptMode
	 * @Description TODO(退出PPT模式，PPT关闭时触发)
	 * @return void
	 */
	private void exitPptMode() {
		pptControllerLayout.setBackgroundResource(R.color.white);
		pptMode = false;

		// Close command type 4, sent whatever pptMode was.
		UpnpManager.getInstance().sendPptControl(4, 0, pptPath);
	}

	/**
	 * @Title: setViewState
	 * @Description TODO(根据参数设置布局)
	 * @param viewState
	 *            0=fileChooserLayout;1=noThumbLayout;2=thumbLayout;
	 */
	private void setViewState(int viewState) {
		// The field is stored even for values outside 0–2, which leave every layout's visibility
		// as it was.
		this.viewState = viewState;
		switch (viewState) {
		case 0:
			thumbLayout.setVisibility(View.GONE);
			noThumbLayout.setVisibility(View.GONE);
			fileChooserLayout.setVisibility(View.VISIBLE);
			break;
		case 1:
			thumbLayout.setVisibility(View.GONE);
			fileChooserLayout.setVisibility(View.GONE);
			noThumbLayout.setVisibility(View.VISIBLE);
			break;
		case 2:
			noThumbLayout.setVisibility(View.GONE);
			fileChooserLayout.setVisibility(View.GONE);
			thumbLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 0 comes from the search timer after the timeout; the dialog's positive
			// button retries connectDevice and the negative one finishes.
			switch (msg.what) {
			case 0:
				dismissProgressDialog();
				dismissAlertDialog();
				// 发现设备超时提示框
				showAlertDialog("警告", "无法连接教学机，请检查教学机是否开启!是否重试？", new DialogInterface.OnClickListener() {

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

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};// handler

	/**
	 * Turns the error code into a string resource, shows it, stops UPnP and finishes; synchronized
	 * so calls from different events run one at a time.
	 */
	private synchronized void handleDisconnect(int errorCode) {
		String reason = getResources().getString(UpnpManager.getErrorMessageRes(errorCode));
		Logger.logError("server disconnect reason: " + reason);

		showToast(reason);

		UpnpManager.getInstance().stopUpnp();
		closeActivity();
	}

	/**
	 * @Title: connectDevice
	 * @Description: TODO(连接设备)
	 * @return boolean? true:需要连接设备->未连接过设备,可以开启连接;false:已连接设备
	 */
	private boolean connectDevice() {
		// Returns true when no server was active and a connection attempt started, false when one
		// is already active.
		if (!UpnpManager.getInstance().isServerActive()) {
			boolean result = UpnpManager.getInstance().connect(context);
			dismissAlertDialog();
			dismissProgressDialog();
			if (!result) {
				showProgressDialog("提示", "正在查找设备...", null).setCancelable(false);
				final int SEARCH_TIMEOUT = 15000;
				// Cancels any earlier timer so only one timeout is pending after repeated retries.
				if (searchTimer != null) {
					searchTimer.cancel();
				}
				searchTimer = new Timer();
				searchTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						UpnpManager.getInstance().stopUpnp();
						// The TimerTask runs on the timer's own thread, so it posts to the handler
						// instead of touching dialogs directly.
						handler.sendEmptyMessage(0);
					}
				}, SEARCH_TIMEOUT);
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onConnectionChanged(int status) {
		// A status of 0 counts as a disconnect only when this device is not hosting a hotspot.
		if (status == 0 && !wifiHelper.isWifiApEnabled()) {
			handleDisconnect(0);
		}
	}

	@Override
	protected void onNetworkChanged(boolean networkAvaliable) {
		if (!networkAvaliable && !NetworkStatusUtil.getInstance().isWifiConnected(context)) {
			handleDisconnect(0);
		}
	}

	public void closeActivity() {
		finish();
	}

	@Override
	public View makeView() {
		ImageView imageView = new ImageView(this);
		// Black, centered pages with their aspect ratio kept, filling the switcher.
		imageView.setBackgroundColor(0xFF000000);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult#requestCode:" + requestCode + "#resultCode:" + resultCode);
		// A cancelled chooser only shows a toast; pptPath keeps its earlier value.
		if (resultCode == RESULT_CANCELED) {
			showToast(R.string.open_file_none);
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_FILE_CHOOSER:
				String path = data.getStringExtra(FILE_CHOOSER_KEY);
				Log.v(TAG, "onActivityResult # pptPath : " + path);
				if (path != null) {
					showToast("已选择 : " + FileUtils.getFileName(path));
					File file = new File(path);
					pptPath = file.getAbsolutePath();
					fileNameView.setText(file.getName());
				} else {
					showToast(R.string.open_file_failed);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_ppt_play:// 打开按钮
			if (imagePaths != null) {
				imagePaths.clear();
			}

			if (pptPath != null && !pptPath.isEmpty()) {
				// Open type 0 requests the chosen file at page 1; the progress dialog below is
				// dismissed when the open result event (type 0) arrives.
				UpnpManager.getInstance().sendPptControl(0, 1, pptPath);
			} else {
				// 强制打开
				UpnpManager.getInstance().sendPptControl(5, 1, "");
			}
			showProgressDialog("提示", "正在打开文件...", null);
			break;
		case R.id.btn_ppt_select:// 选择文件
			// The chooser is started only when external storage is mounted.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				startActivityForResult(fileChooserIntent, REQUEST_FILE_CHOOSER);
			} else {
				showToast(R.string.sdcard_unmonted_hint);
			}
			break;
		case R.id.btn_ppt_exit:// 退出按钮
			setViewState(0);
			exitPptMode();
			break;
		default:
			break;
		}
	}

	/**
	 * Dispatches server events by type: 0 open result, 2 device found, 3 device removed, 4 current
	 * page, 5 connect result, 8 disconnect.
	 */
	public void onEventMainThread(Object event) {
		if (event != null) {
			if (event instanceof PCEventEntity) {
				PCEventEntity ret = (PCEventEntity) event;
				switch (ret.getType()) {
				case 0:
					dismissProgressDialog();
					PPTControlRet pptRet = (PPTControlRet) ret.getData();
					Logger.logInfo("open ppt ret: " + pptRet.getCode());
					// Code 0 carries page image URLs and selects thumbnail mode; code 10 carries
					// only a page count and selects state 1; 1001 means the server is not
					// connected.
					if (pptRet.getCode() == 0) {
						imagePaths = pptRet.getData();
						pageCount = imagePaths.size();
						setViewState(MODE_THUMB);
						enterPptMode();
					} else if (pptRet.getCode() == 10) {
						pageCount = pptRet.getCount();
						setViewState(1);
						enterPptMode();
					} else if (pptRet.getCode() == 1001) {
						UpnpManager.getInstance().setConnected(false);
						showToast("打开失败：服务器未连接!");
						closeActivity();
					} else {
						showToast(R.string.ppt_errorinfo_nofile);
					}

					break;
				case 2:
					dismissAlertDialog();
					dismissProgressDialog();
					// A found device ends the search, so the timeout must not fire.
					if (searchTimer != null) {
						searchTimer.cancel();
					}
					// 自动连接发现的第一个设备
					if (!UpnpManager.getInstance().isServerActive()) {
						DeviceEntity device = (DeviceEntity) ret.getData();
						Logger.logInfo("found server: " + device.uuid);
						UpnpManager.getInstance().selectDevice(context, (String) null);
					}
					break;
				case 3:
					String server = (String) ret.getData();
					// Only the removal of the currently selected server matters; other devices
					// leaving are ignored.
					if (server.equals(UpnpManager.getInstance().getSelectedServer())) {
						UpnpManager.getInstance().setConnected(false);

						// 当前设备被移除时，若有其他在线设备则重新连接，否则断开
						List<DeviceEntity> devices = UpnpManager.getInstance().getDevices();
						if (devices == null || devices.size() == 0) {
							handleDisconnect(1);
						} else {
							UpnpManager.getInstance().selectDevice(context, null);
						}
					}
					break;
				case 4:
					// The server reports 1-based pages, e.g. "3" becomes showPage(2); no command
					// is sent back.
					showPage((Integer.valueOf(ret.getData().toString()) - 1), null, false);
					break;
				case 5:

					// Code 0 marks the connection as up; any other code shows the server message
					// and finishes.
					if (ret.getCode() == 0) {
						showToast("连接成功！");
						UpnpManager.getInstance().setConnected(true);
					} else {
						UpnpManager.getInstance().setConnected(false);
						showToast(ret.getMessage());
						closeActivity();
					}
					break;
				case 8:
					handleDisconnect(1);
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first back press of a held key and consumes it, leaving the
		// presentation before leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (viewState == 0) {
				closeActivity();
			} else if (viewState == 1 || viewState == 2) {
				setViewState(0);
				exitPptMode();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		dismissProgressDialog();
		dismissAlertDialog();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			break;
		case MotionEvent.ACTION_UP:
			// In thumbnail mode, a release while the strip is shown only hides the strip and exit
			// button, and the event skips the gesture detector.
			if (viewState == MODE_THUMB && thumbScrollView.isShown()) {
				thumbScrollView.setVisibility(View.GONE);
				exitButton.setVisibility(View.GONE);
				return false;
			}

			// A tap moves less than TAP_SLOP on both axes; with screenWidth 1080, x > 590 sends
			// type 2, x < 490 sends type 3, and the middle band toggles the thumbnail strip.
			if (Math.abs(x - downX) < TAP_SLOP && Math.abs(y - downY) < TAP_SLOP) {
				if (x > screenWidth / 2 + CENTER_MARGIN) {
					sendControlCommand(2, currentIndex);
				} else if (x < screenWidth / 2 - CENTER_MARGIN) {
					sendControlCommand(3, currentIndex);
				} else {
					if (viewState == MODE_THUMB) {
						if (thumbScrollView.isShown()) {
							thumbScrollView.setVisibility(View.GONE);
							exitButton.setVisibility(View.GONE);
						} else {
							thumbScrollView.setVisibility(View.VISIBLE);
							exitButton.setVisibility(View.VISIBLE);
							// Rebuilds the strip starting at the current page when it is not among
							// the loaded items, otherwise just selects it.
							if (!thumbScrollView.containsIndex(currentIndex)) {
								thumbScrollView.initData(thumbAdapter, currentIndex);
							} else {
								thumbScrollView.selectIndex(currentIndex);
							}
						}
					}
				}
			}
			break;
		default:
			break;
		}
		// Every other event, including ACTION_DOWN, reaches the gesture detector, so a swipe can
		// also trigger onFling.
		return gestureDetector.onTouchEvent(event);
	}

}
