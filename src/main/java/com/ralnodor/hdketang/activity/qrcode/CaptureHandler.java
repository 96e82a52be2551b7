/*
 * Runs the scan loop on the main thread. restartPreviewAndDecode starts the preview and asks the
 * camera for one frame, which goes to a background decode thread. The decode thread posts either
 * the decoded text or a failure back to this handler. A failure triggers a request for the next
 * frame. Success switches state so the loop stops until it is restarted. close ends the decode
 * thread and makes the object inert.
 */
package com.ralnodor.hdketang.activity.qrcode;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.valrivel.register.decode.FrameDecoder;

/**
 * 扫码界面的识别循环（主线程）：向相机要一帧交给识别线程，识别不到再要下一帧；识别到后把结果交给界面，
 * 然后停下，直到再次调用 restartPreviewAndDecode。
 * <p>
 * 只有实现了 {@link Host} 的界面（ZbarActivity）才在这里识别；学生卡扫描页（ScanActivity）有自己的识别循环
 * （PreviewHandler），对它而言这里的 restartPreviewAndDecode 不做事，close 同样安全。
 */
public class CaptureHandler extends Handler {

	/** 用这个识别循环的界面 */
	public interface Host {
		CameraManager getCameraManager();

		/** 识别出的内容（去掉 "type=N|data=" 前缀后的文字） */
		void handleDecode(String text);
	}

	/**
	 * MSG_FRAME goes to the decode thread. The other two codes come back to this handler.
	 */
	static final int MSG_FRAME = 1;
	static final int MSG_DECODED = 2;
	static final int MSG_DECODE_FAILED = 3;

	/**
	 * Only PREVIEW accepts results. SUCCESS pauses the loop until a restart. DONE is final, set by
	 * close().
	 */
	private enum State {
		IDLE, PREVIEW, SUCCESS, DONE
	}

	private final Context context;
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private State state = State.IDLE;

	public CaptureHandler(Context context) {
		// Bound to the main looper, so state changes and Host callbacks always run on the UI
		// thread.
		super(Looper.getMainLooper());
		this.context = context;
	}

	/**
	 * 开始（或在识别成功后重新开始）预览和识别。
	 */
	public void restartPreviewAndDecode() {
		// After close(), state is DONE and restarting does nothing. A context that is not a Host
		// also returns here.
		if (!(context instanceof Host) || state == State.DONE) {
			return;
		}
		CameraManager cameraManager = ((Host) context).getCameraManager();
		// The camera must already be open. If it is not, nothing starts, and a later call must
		// retry.
		if (cameraManager == null || !cameraManager.isOpen()) {
			return;
		}
		ensureDecodeThread();
		state = State.PREVIEW;
		cameraManager.startPreview();
		cameraManager.requestPreviewFrame(decodeHandler, MSG_FRAME);
	}

	private void ensureDecodeThread() {
		if (decodeThread != null) {
			return;
		}
		// The decoder is created once per decode thread and is used only on that thread.
		final FrameDecoder decoder = new FrameDecoder(FrameDecoder.ALL_MODE);
		decodeThread = new HandlerThread("qrcode-decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != MSG_FRAME) {
					return;
				}
				// arg1 and arg2 carry the frame width and height set by
				// CameraManager.requestPreviewFrame.
				String text = decoder.decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				if (text != null) {
					CaptureHandler.this.obtainMessage(MSG_DECODED, text).sendToTarget();
				} else {
					CaptureHandler.this.sendEmptyMessage(MSG_DECODE_FAILED);
				}
			}
		};
	}

	@Override
	public void handleMessage(Message msg) {
		// Results that arrive outside PREVIEW are dropped. This includes late ones posted after
		// close() or after a success.
		if (state != State.PREVIEW || !(context instanceof Host)) {
			return;
		}
		Host host = (Host) context;
		switch (msg.what) {
			case MSG_DECODED:
				// Switching to SUCCESS before calling the host stops any further frame requests.
				state = State.SUCCESS;
				host.handleDecode(decodedText((String) msg.obj));
				break;
			case MSG_DECODE_FAILED:
				CameraManager cameraManager = host.getCameraManager();
				if (cameraManager != null) {
					// The next frame is requested only after the previous one failed, so at most
					// one frame is in flight at a time.
					cameraManager.requestPreviewFrame(decodeHandler, MSG_FRAME);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 识别结果形如 "type=64|data=内容"，取 data 之后的内容；没有这个格式时原样返回。
	 */
	static String decodedText(String raw) {
		// For example, "type=64|data=abc" gives "abc". Both "abc" and "x|data=abc" are returned
		// unchanged, because they do not start with "type=". A null input gives "".
		if (raw == null) {
			return "";
		}
		int index = raw.indexOf("|data=");
		if (raw.startsWith("type=") && index >= 0) {
			return raw.substring(index + "|data=".length());
		}
		return raw;
	}

	/**
	 * 停止识别：结束识别线程，丢掉未处理的消息。之后这个对象不再使用。
	 */
	public void close() {
		// DONE is set first, so any result the decode thread posts before it stops is ignored.
		state = State.DONE;
		if (decodeThread != null) {
			decodeThread.quit();
			try {
				// Waits up to 500 ms for the decode thread to finish its current frame. An
				// interrupt is restored rather than swallowed.
				decodeThread.join(500L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			decodeThread = null;
			decodeHandler = null;
		}
		// Clears results that were already queued on the main thread.
		removeMessages(MSG_DECODED);
		removeMessages(MSG_DECODE_FAILED);
	}
}
