/*
 * Lists the files in the app's resources folder on external storage, lets the user select some,
 * and then either deletes them through the presenter or uploads them one at a time through
 * UpnpManager. An upload runs as a chain. startUpload clears each selected file's upload flag,
 * then uploadNext sends the first file without the flag and arms a 15-second timer. Each progress
 * event of type 6 re-arms that timer, and a value of 100 flags the file and posts message 1 so
 * that onUploadFinished sends the next one. If no server is active, connectDevice starts a
 * connection, and waitingForConnect lets a later connect-success event of type 5 begin the upload.
 * The fragment is registered on EventBus only from onResume to onPause, so it handles events only
 * in that span.
 */
package com.ralnodor.hdketang.activity.cloudfolder;

import de.greenrobot.event.EventBus;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.LocalFileAdapter;
import com.ralnodor.hdketang.activity.base.BaseFragmentActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.mvp.folder.local.FileModel;
import com.ralnodor.hdketang.mvp.folder.local.FilePresenter;
import com.ralnodor.hdketang.mvp.folder.local.FileView;
import com.ralnodor.hdketang.constant.AppConfig;
import com.ralnodor.hdketang.entity.DeviceEntity;
import com.ralnodor.hdketang.entity.FileInfo;
import com.ralnodor.hdketang.entity.FileListWapper;
import com.ralnodor.hdketang.entity.PCEventEntity;
import com.ralnodor.hdketang.util.FolderHelper;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.NetworkStatusUtil;
import com.ralnodor.hdketang.util.UpnpManager;
import com.ralnodor.hdketang.widget.UploadProgressDialog;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocalFolderFragment extends Fragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, FileView {

	private BaseFragmentActivity activity;
	private TextView tipView;
	private TextView selectAllView;
	private PullToRefreshListView pullList;
	private ListView listView;
	private LocalFileAdapter adapter;
	private FilePresenter presenter;
	private FolderHelper wifiChecker;
	private Timer timer;
	private UploadProgressDialog progressDialog;
	/**
	 * The file now being uploaded; the type-6 handler flags it as uploaded when its progress
	 * reaches 100.
	 */
	private FileInfo currentFile;
	/**
	 * Set when the user cancels the progress dialog. While it is true, progress events are
	 * ignored; startUpload clears it for the next run.
	 */
	private boolean cancelled = false;
	/**
	 * Set when upload is pressed with no active server, so that the next successful connect event
	 * starts the upload.
	 */
	private boolean waitingForConnect = false;

	/**
	 * 本地资源文件列表
	 */
	private FileListWapper<FileInfo> fileList = new FileListWapper<FileInfo>();

	/**
	 * Bound to the looper of the thread that creates the fragment, so timer tasks post messages
	 * here instead of touching views from the Timer thread. Message 0 is an upload timeout, 1
	 * moves on to the next file, and 2 reports a failed device search and offers a retry through
	 * connectDevice.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					showMessage("上传超时，请检查网络！");
					progressDialog.dismiss();
					break;
				case 1:
					onUploadFinished();
					break;
				case 2:
					cancelUploadTimer();
					activity.dismissLoading();
					activity.showConfirmDialog("警告", "无法连接教学机，请检查教学机是否开启!是否重试？", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							connectDevice();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, null);
					break;
			}
			super.handleMessage(msg);
		}
	};

	private void showMessage(String text) {
		activity.showMessage(text);
	}

	private void setupList() {
		// Pulling is disabled, so reloads come from onResume and from event type 7, not from the
		// gesture.
		pullList.setMode(PullToRefreshBase.Mode.DISABLED);
		pullList.setOnRefreshListener(this);

		adapter = new LocalFileAdapter(activity, fileList.items);
		pullList.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh list puts its header at position 0, so the adapter index is
				// one less: tapping the first file gives position 1 and item 0.
				FileInfo info = (FileInfo) adapter.getItem(position - 1);
				boolean selected = !info.isChecked();
				info.setChecked(selected);
				fileList.selectOne(selected, info);
				refreshList();
			}
		});
	}

	private void startUpload() {
		if (fileList.selectItems.isEmpty()) {
			showNoSelection();
		} else {
			// Only the first selected file's parent folder is given as the upload path, and
			// uploadNext then sends bare file names, so those names are taken relative to this
			// folder.
			File firstFile = new File(fileList.selectItems.get(0).getFilePath());
			UpnpManager.getInstance().setUploadPath(firstFile.getParent());

			progressDialog.setFiles(fileList.selectItems);
			progressDialog.show();
			progressDialog.setOnCancelClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelled = true;
					cancelUploadTimer();
					progressDialog.dismiss();
					UpnpManager.getInstance().cancelUpload(0);
					showMessage("取消上传");
				}
			});
			progressDialog.refresh();
			// Clearing every upload flag before uploadNext makes the chain start again from the
			// first selected file.
			cancelled = false;
			for (FileInfo info : fileList.selectItems) {
				info.setUpload(false);
			}
			uploadNext();
		}
	}

	private void refreshList() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * 读取我的资源文件夹下面的文件
	 */
	private void loadFiles() {
		fileList.clear();
		presenter.loadFiles(getUploadDir(), fileList);
	}

	private String getUploadDir() {
		// Fixed subfolder under the external storage directory, created if it is missing so the
		// presenter always lists an existing folder.
		String path = AppConfig.externalStorageDir + "/unxin/resources/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	private void toggleSelectAll() {
		// selectAll flips the wrapper's state first; the loop then copies isAllSelected onto each
		// item's checked flag so that the adapter shows it.
		fileList.selectAll(!fileList.isAllSelected);
		selectAllView.setSelected(fileList.isAllSelected);
		for (FileInfo item : fileList.items) {
			item.setChecked(fileList.isAllSelected);
		}
		if (fileList.isAllSelected) {
			selectAllView.setText(R.string.cf_all_cancel2);
		} else {
			selectAllView.setText(R.string.cf_all_select);
		}
		refreshList();
	}

	private void confirmDelete() {
		activity.showConfirmDialog("删除提示", "确定删除这些文件吗？", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The presenter gets both the selection and the full list, so it can remove
				// deleted entries from the shown items.
				presenter.deleteFiles(fileList.selectItems, fileList.items);
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		}, null);

	}

	private void showNoSelection() {
		showMessage("您还未选中任何资源!");
	}

	/**
	 * Walks the selection in order and sends the first file that is not yet flagged as uploaded.
	 * It returns false once every file is flagged, and that ends the chain in onUploadFinished.
	 */
	private boolean uploadNext() {
		for (FileInfo info : fileList.selectItems) {
			if (!info.isUpload()) {
				currentFile = info;
				UpnpManager.getInstance().uploadFile(0, currentFile.getFileName());
				startUploadTimer();
				return true;
			}
		}
		return false;
	}

	/**
	 * Reached through message 1 after a file reports 100. After the last file it clears the flags
	 * again, so the same selection can be uploaded once more.
	 */
	private void onUploadFinished() {
		if (uploadNext()) {
			progressDialog.refresh();
		} else {
			for (FileInfo info : fileList.selectItems) {
				info.setUpload(false);
			}
			progressDialog.dismiss();
			showMessage("上传完成！");
		}
	}

	/**
	 * Timeout watchdog. Any earlier timer is cancelled first so only one is pending, and a fresh
	 * Timer is made because a cancelled one cannot be scheduled again. If no progress event
	 * re-arms it within 15000 ms, message 0 reports a timeout.
	 */
	private void startUploadTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		}, 15000);
	}

	private void cancelUploadTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Returns false when a server is already active, and true when it starts connecting. If
	 * connect returns false, a search dialog is shown, and after 15000 ms UPnP is stopped and
	 * message 2 offers a retry, unless a device-found event of type 2 cancels the timer first.
	 */
	private boolean connectDevice() {
		boolean searching = false;
		if (!UpnpManager.getInstance().isServerActive()) {
			boolean connected = UpnpManager.getInstance().connect(activity);
			activity.dismissDialog();
			if (!connected) {
				activity.showMessageDialog("提示", "正在查找设备...", null).setCancelable(false);
				cancelUploadTimer();
				timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						UpnpManager.getInstance().stopUpnp();
						handler.sendEmptyMessage(2);
					}
				}, 15000);
			}
			searching = true;
		}
		return searching;
	}

	/**
	 * Maps the reason code to a string resource, logs it and shows it as a toast.
	 */
	private synchronized void showDisconnectReason(int code) {
		String msg = getResources().getString(UpnpManager.getErrorMessageRes(code));
		Logger.logError("server disconnect reason: " + msg);
		showToast(msg);
	}

	private void showToast(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showLoading() {
		activity.showLoading(R.string.waiting);
	}

	@Override
	public void onError(VolleyError error) {
		showMessage(new ErrorMessageHelper().getMessage(getActivity(), error));
	}

	@Override
	public void onLoaded(boolean succeed) {
		pullList.onRefreshComplete();
		// The empty-folder tip is shown whenever the load leaves no items.
		if (fileList != null && fileList.items.size() > 0) {
			tipView.setVisibility(View.GONE);
		} else {
			tipView.setVisibility(View.VISIBLE);
		}
		refreshList();
	}

	@Override
	public void hideLoading() {
		activity.dismissLoading();
	}

	@Override
	public void refresh() {
		refreshList();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Replaces the activity that onCreateView set, which requires the host activity to be a
		// CloudFolderActivity.
		activity = (CloudFolderActivity) getActivity();
		presenter = new FilePresenter(new FileModel(), this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_all_select:
				toggleSelectAll();
				break;
			case R.id.tv_upload:
				// Upload goes ahead only if Wi-Fi is connected or wifiChecker reports enabled.
				// With an active server it starts at once; otherwise it waits for the connect
				// event.
				if (!NetworkStatusUtil.getInstance().isWifiConnected(activity) && !wifiChecker.isEnabled()) {
					showToast("请检查WIFI是否打开！");
					return;
				} else if (UpnpManager.getInstance().isServerActive()) {
					startUpload();
				} else {
					waitingForConnect = true;
					connectDevice();
				}
				break;
			case R.id.tv_delete:
				// Delete is confirmed in a dialog only when something is selected.
				if (fileList.selectItems.isEmpty()) {
					showNoSelection();
				} else {
					confirmDelete();
				}
				break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_localfolder_layout, container, false);
		tipView = (TextView) rootView.findViewById(R.id.tip);
		pullList = (PullToRefreshListView) rootView.findViewById(R.id.msg_list);
		listView = pullList.getRefreshableView();

		activity = (BaseFragmentActivity) getActivity();

		rootView.findViewById(R.id.tv_upload).setOnClickListener(this);
		rootView.findViewById(R.id.tv_delete).setOnClickListener(this);
		selectAllView = (TextView) rootView.findViewById(R.id.tv_all_select);
		selectAllView.setOnClickListener(this);
		wifiChecker = new FolderHelper(activity);
		progressDialog = new UploadProgressDialog(activity);
		progressDialog.setCanceledOnTouchOutside(false);

		setupList();

		return rootView;
	}

	/**
	 * Receives UPnP events on the main thread. Type 2 is a device found, 3 a lost device, 5 a
	 * connect result, 6 upload progress, 7 a request to reload the list, and 8 a disconnect.
	 */
	public void onEventMainThread(PCEventEntity pcEvent) {
		if (pcEvent == null) return;
		switch (pcEvent.getType()) {
			case 2:
				activity.dismissLoading();
				activity.dismissDialog();
				// Cancels whichever timer is pending, the search timeout or the upload timeout.
				if (timer != null) {
					timer.cancel();
				}
				if (!UpnpManager.getInstance().isServerActive()) {
					Logger.logInfo("found server: " + ((DeviceEntity) pcEvent.getData()).uuid);
					UpnpManager.getInstance().selectDevice(activity, null);
				}
				break;
			case 3:
				// Only the loss of the selected server matters. With no other devices the
				// disconnect reason is shown; otherwise the user chooses another device.
				if (((String) pcEvent.getData()).equals(UpnpManager.getInstance().getSelectedServer())) {
					UpnpManager.getInstance().setServerActive(false);
					List<DeviceEntity> devices = UpnpManager.getInstance().getDevices();
					if (devices == null || devices.size() == 0) {
						showDisconnectReason(1);
					} else {
						UpnpManager.getInstance().showDeviceChooser(activity, devices);
					}
				}
				break;
			case 5:
				// Code 0 means connected, and an upload the user requested while disconnected
				// starts now.
				if (pcEvent.getCode() == 0) {
					showToast("连接成功！");
					UpnpManager.getInstance().setServerActive(true);
					if (waitingForConnect) {
						waitingForConnect = false;
						startUpload();
					}
				} else {
					UpnpManager.getInstance().setServerActive(false);
					showToast(pcEvent.getMessage());
				}
				break;
			case 6://上传进度，格式为 "文件ID:进度"
				String msg = (String) pcEvent.getData();
				if (msg == null || msg.isEmpty() || cancelled) return;
				// Data is "fileId:progress". For example, "3:45" gives 45, which re-arms the
				// timeout; -1 aborts with a network error, and 100 flags currentFile and moves on
				// 150 ms later through message 1.
				String[] fileId_progress = msg.split(":");
				int fileId = Integer.valueOf(fileId_progress[0].toString());
				int progress = Integer.valueOf(fileId_progress[1].toString());
				if (progressDialog != null) {
					progressDialog.setProgress(progress);
				}
				if (progress == -1) {
					cancelUploadTimer();
					progressDialog.dismiss();
					showMessage("网络故障，请稍后重试！");
				} else if (progress == 100) {
					cancelUploadTimer();
					currentFile.setUpload(true);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(1);
						}
					}, 150);
				} else {
					startUploadTimer();
				}
				break;
			case 7:
				loadFiles();
				break;
			case 8:
				showDisconnectReason(1);
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		hideLoading();
		// Unregistering here pairs with the registration in onResume, so events stop while the
		// fragment is not in the foreground.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		loadFiles();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the folder each time the fragment returns to the foreground.
		loadFiles();
		EventBus.getDefault().register(this);
	}
}
