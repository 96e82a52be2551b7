/*
 * Downloads a URL to a file on external storage on a shared thread pool and reports back through a
 * Handler to one listener. download stores the context and listener on the single instance and
 * submits a DownloadTask; the task posts length, running progress, finished-file or error
 * messages, which the handler turns into DownloadListener2 callbacks. cancel sets a volatile flag
 * the task checks after each read, and setSavePath picks the target file for later downloads.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.ralnodor.hdketang.constant.AppConfig;
import com.ralnodor.hdketang.exception.BusinessException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDownloader {

	private Context context;
	private DownloadListener2 listener;
	private String savePath;
	/**
	 * volatile so a write from cancel() on the caller's thread is seen by the worker loop.
	 */
	private volatile boolean cancelled;
	private static final int MSG_PROGRESS_TOTAL = 1;
	private static final int MSG_PROGRESS = 2;
	private static final int MSG_SUCCESS = 3;
	private static final int MSG_ERROR = 4;
	/**
	 * Built with the singleton, so callbacks run on the Looper of the thread that first loads this
	 * class; listener is read at delivery time, so a newer download call redirects messages still
	 * queued.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (listener != null) {
				switch (msg.what) {
				case MSG_PROGRESS_TOTAL:
					int total = (Integer) msg.obj;
					listener.onLengthReceived(total);
					break;
				case MSG_PROGRESS:
					int progress = (Integer) msg.obj;
					listener.onProgress(progress);
					break;
				case MSG_SUCCESS:
					File file = (File) msg.obj;
					listener.onFinished(file);
					break;
				case MSG_ERROR:
					String message = (String) msg.obj;
					listener.onError(message);
					break;
				default:
					break;
				}
			}
		}
	};
	/**
	 * Cached pool: each task gets an idle thread or a new one, so downloads can run at the same
	 * time while sharing this instance's fields.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();
	private static FileDownloader instance = new FileDownloader();

	public static FileDownloader getInstance() {
		if (instance == null) {
			synchronized (FileDownloader.class) {
				instance = new FileDownloader();
			}
		}
		return instance;
	}

	private FileDownloader() {

	}

	/**
	 * Overwrites the shared context, listener and flag, so calling again during a download also
	 * clears a pending cancel for the earlier task.
	 */
	public void download(Context context, String url, DownloadListener2 listener) {
		this.context = context;
		this.listener = listener;
		this.cancelled = false;
		DownloadTask task = new DownloadTask(url);
		executor.submit(task);
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public void cancel() {
		cancelled = true;
	}

	private class DownloadTask implements Runnable {

		private String url;

		private FileOutputStream output;

		private InputStream input;

		private HttpURLConnection connection;

		public DownloadTask(String url) {
			this.url = url;
			Logger.logInfo((Object) ("url:" + url));
		}

		public void run() {
			try {
				ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Fails early only when an active network is reported but unavailable; with no
				// active network info the task still tries to connect, and a failure lands in the
				// generic catch.
				if (conn.getActiveNetworkInfo() != null && !conn.getActiveNetworkInfo().isAvailable()) {
					Message message = Message.obtain(handler, MSG_ERROR, "当前网络不可用，请稍后重试");
					handler.sendMessage(message);
					return;
				}
				if (FileUtils.isExternalStorageMounted()) {
					URL resourceUrl = new URL(url);
					connection = (HttpURLConnection) resourceUrl.openConnection();
					connection.setConnectTimeout(AppConfig.connectTimeoutMillis);
					connection.setReadTimeout(AppConfig.connectTimeoutMillis);
					connection.connect();
					input = connection.getInputStream();
					int length = connection.getContentLength();
					// Compares the length divided by 1024 (integer division) with
					// FileUtils.getAvailableExternalSize(); an unknown length of -1 gives 0 and
					// passes.
					if (length / 1024 > FileUtils.getAvailableExternalSize()) {
						Message message = Message.obtain(handler, MSG_ERROR, "SD卡空间不足");
						handler.sendMessage(message);
					} else {
						Message message = Message.obtain(handler, MSG_PROGRESS_TOTAL, length);
						handler.sendMessage(message);
						File file = null;
						// A null or empty savePath names the file from the URL; otherwise the
						// stored path is used, for this and later downloads alike.
						if (savePath == null || savePath.isEmpty()) {
							file = FileUtils.getResourceFileFromUrl(url);
						} else {
							file = FileUtils.getResourceFile(savePath);
						}
						output = new FileOutputStream(file);

						byte data[] = new byte[1024];
						int progress = 0;
						int count;
						// Progress is the running byte count after each read of up to 1024 bytes;
						// e.g. three full reads post 1024, 2048 and 3072.
						while ((count = input.read(data)) != -1) {
							// Checked after a read returns, so cancelling stops before that chunk
							// is written; the exception's message reaches onError through the
							// BusinessException catch.
							if (cancelled) {
								throw new BusinessException("下载取消");
							}
							output.write(data, 0, count);
							progress += count;
							message = Message.obtain(handler, MSG_PROGRESS, progress);
							handler.sendMessage(message);
						}
						output.flush();
						output.close();
						if (input != null) {
							input.close();
						}

						message = Message.obtain(handler, MSG_SUCCESS, file);
						handler.sendMessage(message);
					}

				} else {
					Logger.logError("no sdcard!");
					Message message = Message.obtain(handler, MSG_ERROR, "请插入SDCard");
					handler.sendMessage(message);
				}
			} catch (BusinessException e) {
				Message message = Message.obtain(handler, MSG_ERROR, e.getMessage());
				handler.sendMessage(message);
			} catch (Exception e) {
				Message message = Message.obtain(handler, MSG_ERROR, "服务器连接失败");
				handler.sendMessage(message);
				e.printStackTrace();
			} finally {
				// Closing here as well covers early exits and exceptions, and the connection is
				// released on every path that opened it.
				try {
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

	}

	/**
	 * Callbacks run on the handler's thread; onLengthReceived gets the raw content length and
	 * onProgress the bytes received so far.
	 */
	public interface DownloadListener2 {
		void onLengthReceived(int total);

		void onProgress(int value);

		void onFinished(File file);

		void onError(String errorMessage);
	}

}
