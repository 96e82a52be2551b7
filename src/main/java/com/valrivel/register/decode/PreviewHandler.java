/*
 * Runs on the main looper as a small state machine beside a decode thread. Each requested frame
 * goes to that thread, and its answer comes back as MSG_DECODED or MSG_DECODE_FAILED. A failure
 * asks for another frame only while in PREVIEW, so after a hit the loop waits for MSG_RESTART;
 * quit moves to DONE, after which all messages are ignored.
 */
package com.valrivel.register.decode;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ralnodor.hdketang.activity.qrcode.CameraManager;
import com.valrivel.register.activity.ScanActivity;

/**
 * 扫描页面的识别循环（主线程）：打开预览，向相机要一帧交给识别线程，识别不到就再要下一帧；
 * 识别到后把 "type=N|data=内容" 交给 ScanActivity.startDecode，然后停下，直到收到重新开始的消息 68。
 * decodeMode 为 FrameDecoder 的 BARCODE_MODE / QRCODE_MODE / ALL_MODE（768）。
 */
public class PreviewHandler extends Handler {
	private static final String TAG = "PreviewHandler";

	/** 重新开始预览和识别（ScanActivity 在提示之后延时发送）。 */
	public static final int MSG_RESTART = 68;
	/** 相机把一帧交给识别线程：obj 为 byte[]，arg1、arg2 为宽、高。 */
	static final int MSG_FRAME = 65;
	static final int MSG_DECODED = 66;
	static final int MSG_DECODE_FAILED = 67;
	static final String KEY_TEXT = "barcode_text";

	private enum State {
		/**
		 * PREVIEW keeps asking for frames, SUCCESS waits for a restart, and DONE ignores
		 * everything.
		 */
		PREVIEW, SUCCESS, DONE
	}

	private final Context context;
	private final CameraManager cameraManager;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private State state;

	public PreviewHandler(Context context, CameraManager cameraManager, int decodeMode) {
		super(Looper.getMainLooper());
		this.context = context;
		this.cameraManager = cameraManager;
		// The decoder is used only on the decode thread, one frame at a time.
		final FrameDecoder decoder = new FrameDecoder(decodeMode);
		decodeThread = new HandlerThread("barcode-decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only MSG_FRAME carries a frame; anything else sent here is dropped.
				if (msg.what != MSG_FRAME) {
					return;
				}
				String text = decoder.decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				if (text != null) {
					PreviewHandler.this.obtainMessage(MSG_DECODED, text).sendToTarget();
				} else {
					PreviewHandler.this.sendEmptyMessage(MSG_DECODE_FAILED);
				}
			}
		};
		// The preview is started before restartPreviewAndDecode makes the first frame request.
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	private void restartPreviewAndDecode() {
		state = State.PREVIEW;
		cameraManager.requestPreviewFrame(decodeHandler, MSG_FRAME);
	}

	@Override
	public void handleMessage(Message msg) {
		if (state == State.DONE) {
			return;
		}
		switch (msg.what) {
			case MSG_DECODED: {
				// Set before the callback, so a late MSG_DECODE_FAILED no longer requests frames.
				state = State.SUCCESS;
				String text = (String) msg.obj;
				Log.d(TAG, "decoded: " + text);
				Bundle bundle = new Bundle();
				bundle.putString(KEY_TEXT, text);
				// With any other context the text is only logged, and the loop still stops.
				if (context instanceof ScanActivity) {
					((ScanActivity) context).startDecode(text, bundle);
				}
				break;
			}
			case MSG_DECODE_FAILED:
				// Nothing in this frame: ask for the next one.
				if (state == State.PREVIEW) {
					cameraManager.requestPreviewFrame(decodeHandler, MSG_FRAME);
				}
				break;
			case MSG_RESTART:
				restartPreviewAndDecode();
				break;
			default:
				break;
		}
	}

	/**
	 * 停止：关掉预览，结束识别线程，丢掉未处理的消息。之后这个对象不再使用。
	 */
	public void quit() {
		// DONE is set first, so anything the decode thread posts while it winds down is ignored.
		state = State.DONE;
		cameraManager.stopPreview();
		decodeThread.quit();
		try {
			// Waits at most 500 ms; if interrupted, the interrupt flag is set again for the
			// caller.
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		removeMessages(MSG_DECODED);
		removeMessages(MSG_DECODE_FAILED);
		removeMessages(MSG_RESTART);
	}
}
