/*
 * Stand-in for com.valrivel.teachHelper.TeachHelper, the maker's link to the teaching-PC program
 * (UPnP discovery, file and photo upload, PPT remote control). That program and its native
 * library are a device-side product no registry serves. This stand-in plays one PC whose disk is
 * a local folder (teachHelper-pc under java.io.tmpdir, the app's cache folder on a device): searching finds it, selecting it logs in, uploaded files and
 * photos are copied into that folder with progress reports, and PPT and mouse commands are
 * appended to commands.log there and acknowledged through HelperCallBackInterface the way the PC
 * answers (page notices, open results).
 */
package com.valrivel.teachHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TeachHelper {

	/** PPT commands (first argument of pptControl). */
	public static final int PPT_OPEN = 0;
	public static final int PPT_GOTO = 1;
	public static final int PPT_NEXT = 2;
	public static final int PPT_PREVIOUS = 3;
	public static final int PPT_CLOSE = 4;
	public static final int PPT_OPEN_CURRENT = 5;

	/** Open results (code of openPPTRetNotify). */
	public static final int OPEN_OK = 0;
	public static final int OPEN_NO_FILE = 1;
	public static final int OPEN_PAGES_ONLY = 10;
	public static final int OPEN_NOT_CONNECTED = 1001;

	static final String PC_UUID = "uuid:teach-pc-0001";
	static final String PC_NAME = "教学电脑";
	static final String PC_IP = "127.0.0.1";
	static final int PC_SCREEN_WIDTH = 1920;
	static final int PC_SCREEN_HEIGHT = 1080;

	private static TeachHelper instance;

	private HelperCallBackInterface callback;
	private String resourcePath;
	private final File pcFolder = new File(System.getProperty("java.io.tmpdir"), "teachHelper-pc");

	private ExecutorService worker;
	private String loggedInServer;
	private String uploadPath;
	private final Map<Integer, AtomicBoolean> uploadCancels = new HashMap<Integer, AtomicBoolean>();

	private File openPpt;
	private int pptPageCount;
	private int pptPage;

	private TeachHelper() {
	}

	/** The one helper; later calls replace the callback and the resource path. */
	public static synchronized TeachHelper getInstance(HelperCallBackInterface callback, String resourcePath) {
		if (instance == null) {
			instance = new TeachHelper();
		}
		instance.callback = callback;
		instance.resourcePath = resourcePath;
		return instance;
	}

	// ---------------------------------------------------------------- service

	/** Starts the helper's worker; searches and commands need it. */
	public synchronized void start() {
		if (worker == null) {
			worker = Executors.newSingleThreadExecutor();
		}
	}

	/** Stops the worker, logs out and cancels running uploads. */
	public synchronized void stop() {
		for (AtomicBoolean cancel : uploadCancels.values()) {
			cancel.set(true);
		}
		uploadCancels.clear();
		loggedInServer = null;
		openPpt = null;
		if (worker != null) {
			worker.shutdown();
			worker = null;
		}
	}

	/** Looks for PCs; 0 when the search was sent (answers come by serverFoundNotify), -1 when not started. */
	public synchronized int searchServer() {
		if (worker == null) {
			return -1;
		}
		post(new Runnable() {
			@Override
			public void run() {
				JSONObject found = new JSONObject();
				try {
					found.put("uuid", PC_UUID);
					found.put("name", PC_NAME);
					found.put("ip", PC_IP);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				callback.serverFoundNotify(found.toString());
			}
		});
		return 0;
	}

	/** Logs into the PC; loginStatusNotify answers, and on success serverDisplayNotify gives its screen. */
	public synchronized void selectServer(final String uuid) {
		if (worker == null) {
			callback.InvokeFailNotify();
			return;
		}
		final boolean known = PC_UUID.equals(uuid);
		if (known) {
			loggedInServer = uuid;
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.loginStatusNotify(status(known ? 0 : 1, known ? "登录成功" : "服务端不存在"));
				if (known) {
					callback.serverDisplayNotify(PC_SCREEN_WIDTH, PC_SCREEN_HEIGHT);
				}
			}
		});
	}

	/** Logs out of the PC; 0 when one was logged in, -1 otherwise. */
	public synchronized int logout() {
		if (loggedInServer == null) {
			return -1;
		}
		record("logout");
		loggedInServer = null;
		openPpt = null;
		return 0;
	}

	// ---------------------------------------------------------------- uploads

	/** The local folder that uploadFile takes its file names from. */
	public synchronized void setUploadPath(String path) {
		uploadPath = path;
	}

	/**
	 * Sends the file of that name from the upload folder to the PC. uploadFileNotify reports the
	 * progress of the channel up to 100, or -1 when the file cannot be read or written.
	 */
	public synchronized void uploadFile(final int channel, String fileName) {
		if (!connected()) {
			return;
		}
		final File source = uploadPath == null ? new File(fileName) : new File(uploadPath, fileName);
		final File target = new File(pcFolder, source.getName());
		final AtomicBoolean cancel = new AtomicBoolean(false);
		AtomicBoolean previous = uploadCancels.put(channel, cancel);
		if (previous != null) {
			previous.set(true);
		}
		post(new Runnable() {
			@Override
			public void run() {
				boolean done = copy(source, target, channel, cancel);
				synchronized (TeachHelper.this) {
					if (uploadCancels.get(channel) == cancel) {
						uploadCancels.remove(channel);
					}
				}
				if (done) {
					record("upload " + channel + " " + target.getName());
				}
			}
		});
	}

	/** Stops the upload of the channel; 0 when one was running, -1 otherwise. */
	public synchronized int cancelUploadFile(int channel) {
		AtomicBoolean cancel = uploadCancels.remove(channel);
		if (cancel == null) {
			return -1;
		}
		cancel.set(true);
		return 0;
	}

	/** Sends a photo to the PC, where it lands in the photos folder; fails through uploadFileNotify(0, -1). */
	public synchronized void uploadPhoto(String path) {
		if (!connected()) {
			return;
		}
		final File source = new File(path);
		final File target = new File(new File(pcFolder, "photos"), source.getName());
		post(new Runnable() {
			@Override
			public void run() {
				if (copy(source, target, 0, new AtomicBoolean(false))) {
					record("photo " + target.getName());
				}
			}
		});
	}

	/** Copies with progress reports every 10%; a cancelled or failed copy leaves no file behind. */
	private boolean copy(File source, File target, int channel, AtomicBoolean cancel) {
		if (!source.isFile() || !source.canRead()) {
			callback.uploadFileNotify(channel, -1);
			return false;
		}
		File parent = target.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			callback.uploadFileNotify(channel, -1);
			return false;
		}
		long total = source.length();
		long sent = 0;
		int reported = 0;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[16 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (cancel.get()) {
					break;
				}
				out.write(buffer, 0, n);
				sent += n;
				int progress = total == 0 ? 100 : (int) (sent * 100 / total);
				if (progress / 10 > reported / 10 && progress < 100) {
					reported = progress;
					callback.uploadFileNotify(channel, progress);
				}
			}
		} catch (IOException e) {
			cancel.set(true);
			callback.uploadFileNotify(channel, -1);
		} finally {
			close(in);
			close(out);
		}
		if (cancel.get()) {
			target.delete();
			return false;
		}
		callback.uploadFileNotify(channel, 100);
		return true;
	}

	// ---------------------------------------------------------------- PPT and mouse

	/**
	 * A presentation command: open a file (0; the PC looks for it by name among the uploaded
	 * files, then in the resource folder, then at the given path), go to a page (1, pages counted from 1), next (2), previous (3),
	 * close (4), or open the file already open (5). Each is recorded; page changes are answered by
	 * PPTIndexNotify and opening by openPPTRetNotify.
	 */
	public synchronized void pptControl(final int type, final int page, final String path) {
		if (!connected()) {
			return;
		}
		record("ppt " + type + " " + page + " " + (path == null ? "" : path));
		switch (type) {
		case PPT_OPEN:
			openPresentation(findOnPc(path), page);
			break;
		case PPT_OPEN_CURRENT:
			openPresentation(openPpt, pptPage > 0 ? pptPage : 1);
			break;
		case PPT_GOTO:
			showPage(page);
			break;
		case PPT_NEXT:
			showPage(pptPage + 1);
			break;
		case PPT_PREVIOUS:
			showPage(pptPage - 1);
			break;
		case PPT_CLOSE:
			openPpt = null;
			pptPage = 0;
			pptPageCount = 0;
			break;
		default:
			break;
		}
	}

	private File findOnPc(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		File uploaded = new File(pcFolder, new File(path).getName());
		if (uploaded.isFile()) {
			return uploaded;
		}
		if (resourcePath != null) {
			File resource = new File(resourcePath, new File(path).getName());
			if (resource.isFile()) {
				return resource;
			}
		}
		File direct = new File(path);
		return direct.isFile() ? direct : null;
	}

	private void openPresentation(final File file, int page) {
		if (file == null) {
			final String ret = status(OPEN_NO_FILE, "文件不存在");
			post(new Runnable() {
				@Override
				public void run() {
					callback.openPPTRetNotify(ret);
				}
			});
			return;
		}
		openPpt = file;
		pptPageCount = countSlides(file);
		pptPage = Math.max(1, Math.min(pptPageCount, page));
		final int count = pptPageCount;
		final int shown = pptPage;
		post(new Runnable() {
			@Override
			public void run() {
				// the PC renders no page images here, so it answers with the page count only
				JSONObject ret = new JSONObject();
				try {
					ret.put("code", OPEN_PAGES_ONLY);
					ret.put("message", file.getName());
					ret.put("count", count);
					ret.put("content", new JSONArray());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				callback.openPPTRetNotify(ret.toString());
				callback.PPTIndexNotify(shown);
			}
		});
	}

	private void showPage(int page) {
		if (openPpt == null) {
			return;
		}
		pptPage = Math.max(1, Math.min(pptPageCount, page));
		final int shown = pptPage;
		post(new Runnable() {
			@Override
			public void run() {
				callback.PPTIndexNotify(shown);
			}
		});
	}

	/** Slides of a .pptx (entries ppt/slides/slideN.xml); 1 for files that are not such a package. */
	static int countSlides(File file) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(file);
			int count = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (name.matches("ppt/slides/slide\\d+\\.xml")) {
					count++;
				}
			}
			return Math.max(1, count);
		} catch (IOException e) {
			return 1;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException ignored) {
					// nothing to do
				}
			}
		}
	}

	/** Moves or clicks the PC's mouse (type as the PC defines it); recorded in the command log. */
	public synchronized void setMouse(int type, int x, int y) {
		if (!connected()) {
			return;
		}
		record("mouse " + type + " " + x + " " + y);
	}

	// ---------------------------------------------------------------- helpers

	/** true when started and logged in; otherwise the caller is told by InvokeFailNotify. */
	private boolean connected() {
		if (worker == null || loggedInServer == null) {
			final HelperCallBackInterface cb = callback;
			if (worker != null) {
				post(new Runnable() {
					@Override
					public void run() {
						cb.InvokeFailNotify();
					}
				});
			} else {
				cb.InvokeFailNotify();
			}
			return false;
		}
		return true;
	}

	private void post(Runnable task) {
		if (worker != null) {
			worker.execute(task);
		}
	}

	/** Appends a line to the PC's command log. */
	private synchronized void record(String line) {
		if (!pcFolder.isDirectory() && !pcFolder.mkdirs()) {
			return;
		}
		FileWriter writer = null;
		try {
			writer = new FileWriter(new File(pcFolder, "commands.log"), true);
			writer.write(System.currentTimeMillis() + " " + line + "\n");
		} catch (IOException e) {
			// the log is a record only; the command itself went through
		} finally {
			close(writer);
		}
	}

	private static String status(int code, String message) {
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
			json.put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString();
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
				// nothing to do
			}
		}
	}
}
