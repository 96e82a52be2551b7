/*
 * Stand-in for com.valrivel.teachHelper.TeachHelper, the maker's link to the teaching-PC program
 * (LAN discovery, file and photo upload, PPT remote control). That program and its native library
 * are a device-side product no registry serves. This stand-in is the phone side of the link and talks
 * to the PC stand-in (TeachPc) over real sockets on this machine: a search sends a UDP datagram to
 * the discovery port (system property teachpc.discovery.port, host teachpc.host, default 127.0.0.1)
 * and reports each PC that answers; selecting a PC logs in over TCP; files and photos are streamed to
 * it with progress reports; PPT and mouse commands are sent to it and its answers (open results, page
 * numbers) come back through HelperCallBackInterface, on the helper's worker thread.
 */
package com.valrivel.teachHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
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

	/** How long a search waits for answers. */
	static final int SEARCH_MILLIS = 3000;
	static final int DEFAULT_DISCOVERY_PORT = 18600;

	private static TeachHelper instance;

	private HelperCallBackInterface callback;

	private ExecutorService worker;
	/** PCs that answered a search: uuid -> {ip, port} */
	private final Map<String, InetSocketAddress> found = new HashMap<String, InetSocketAddress>();
	private InetSocketAddress loggedIn;
	private String uploadPath;
	private final Map<Integer, AtomicBoolean> uploadCancels = new HashMap<Integer, AtomicBoolean>();

	private TeachHelper() {
	}

	/**
	 * The one helper; later calls replace the callback. The resource path names the phone's resource
	 * folder, which the PC cannot see: files go to it by upload.
	 */
	public static synchronized TeachHelper getInstance(HelperCallBackInterface callback, String resourcePath) {
		if (instance == null) {
			instance = new TeachHelper();
		}
		instance.callback = callback;
		return instance;
	}

	// ---------------------------------------------------------------- service

	/** Starts the helper's worker; searches and commands need it. */
	public synchronized void start() {
		if (worker == null) {
			worker = Executors.newSingleThreadExecutor();
		}
	}

	/** Stops the worker, forgets the PCs found and cancels running uploads. */
	public synchronized void stop() {
		for (AtomicBoolean cancel : uploadCancels.values()) {
			cancel.set(true);
		}
		uploadCancels.clear();
		found.clear();
		loggedIn = null;
		if (worker != null) {
			worker.shutdownNow();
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
				search();
			}
		});
		return 0;
	}

	private void search() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(200);
			byte[] ask = TeachPc.SEARCH.getBytes(StandardCharsets.UTF_8);
			InetAddress host = InetAddress.getByName(System.getProperty("teachpc.host", "127.0.0.1"));
			int port = Integer.getInteger(TeachPc.DISCOVERY_PORT_PROPERTY, DEFAULT_DISCOVERY_PORT);
			socket.send(new DatagramPacket(ask, ask.length, host, port));
			long end = System.currentTimeMillis() + SEARCH_MILLIS;
			byte[] buf = new byte[1024];
			java.util.Set<String> answered = new java.util.HashSet<String>();
			while (System.currentTimeMillis() < end) {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(in);
				} catch (SocketTimeoutException e) {
					continue;
				}
				JSONObject pc = new JSONObject(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
				String uuid = pc.getString("uuid");
				synchronized (this) {
					found.put(uuid, new InetSocketAddress(pc.getString("ip"), pc.getInt("port")));
				}
				if (answered.add(uuid)) {
					JSONObject ret = new JSONObject();
					ret.put("uuid", uuid);
					ret.put("name", pc.getString("name"));
					ret.put("ip", pc.getString("ip"));
					callback.serverFoundNotify(ret.toString());
				}
			}
		} catch (IOException | JSONException e) {
			// no network: no PC found
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/** Logs into the PC; loginStatusNotify answers, and on success serverDisplayNotify gives its screen. */
	public synchronized void selectServer(final String uuid) {
		if (worker == null) {
			callback.InvokeFailNotify();
			return;
		}
		final InetSocketAddress address = found.get(uuid);
		post(new Runnable() {
			@Override
			public void run() {
				if (address == null) {
					callback.loginStatusNotify(status(1, "服务端不存在"));
					return;
				}
				try {
					String[] answer = request(address, "LOGIN").split(" ");
					synchronized (TeachHelper.this) {
						loggedIn = address;
					}
					callback.loginStatusNotify(status(0, "登录成功"));
					callback.serverDisplayNotify(Integer.parseInt(answer[1]), Integer.parseInt(answer[2]));
				} catch (IOException | RuntimeException e) {
					callback.loginStatusNotify(status(2, "无法连接教学机"));
				}
			}
		});
	}

	/** Logs out of the PC; 0 when one was logged in, -1 otherwise. */
	public synchronized int logout() {
		final InetSocketAddress address = loggedIn;
		if (address == null) {
			return -1;
		}
		loggedIn = null;
		post(new Runnable() {
			@Override
			public void run() {
				try {
					request(address, "LOGOUT");
				} catch (IOException e) {
					// the PC is gone already
				}
			}
		});
		return 0;
	}

	// ---------------------------------------------------------------- uploads

	/** The local folder that uploadFile takes its file names from. */
	public synchronized void setUploadPath(String path) {
		uploadPath = path;
	}

	/**
	 * Sends the file of that name from the upload folder to the PC. uploadFileNotify reports the
	 * progress of the channel up to 100 (when the PC has stored it), or -1 on failure.
	 */
	public synchronized void uploadFile(final int channel, String fileName) {
		final InetSocketAddress address = connected();
		if (address == null) {
			return;
		}
		final File source = uploadPath == null ? new File(fileName) : new File(uploadPath, fileName);
		final AtomicBoolean cancel = new AtomicBoolean(false);
		AtomicBoolean previous = uploadCancels.put(channel, cancel);
		if (previous != null) {
			previous.set(true);
		}
		post(new Runnable() {
			@Override
			public void run() {
				send(address, "file", source, channel, cancel);
				synchronized (TeachHelper.this) {
					if (uploadCancels.get(channel) == cancel) {
						uploadCancels.remove(channel);
					}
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

	/** Sends a photo to the PC, where it lands in its photos folder; fails through uploadFileNotify(0, -1). */
	public synchronized void uploadPhoto(String path) {
		final InetSocketAddress address = connected();
		if (address == null) {
			return;
		}
		final File source = new File(path);
		post(new Runnable() {
			@Override
			public void run() {
				send(address, "photo", source, 0, new AtomicBoolean(false));
			}
		});
	}

	/** Streams a file to the PC with progress reports every 10%; true when the PC stored all of it. */
	private boolean send(InetSocketAddress address, String kind, File source, int channel, AtomicBoolean cancel) {
		if (!source.isFile() || !source.canRead()) {
			callback.uploadFileNotify(channel, -1);
			return false;
		}
		Socket socket = null;
		InputStream file = null;
		try {
			socket = open(address);
			OutputStream out = socket.getOutputStream();
			long total = source.length();
			out.write(("UPLOAD " + kind + " " + total + " " + TeachPc.encode(source.getName()) + "\n")
					.getBytes(StandardCharsets.UTF_8));
			file = new FileInputStream(source);
			byte[] buffer = new byte[16 * 1024];
			long sent = 0;
			int reported = 0;
			int n;
			while ((n = file.read(buffer)) != -1) {
				if (cancel.get()) {
					return false;
				}
				out.write(buffer, 0, n);
				sent += n;
				int progress = total == 0 ? 100 : (int) (sent * 100 / total);
				if (progress / 10 > reported / 10 && progress < 100) {
					reported = progress;
					callback.uploadFileNotify(channel, progress);
				}
			}
			out.flush();
			String answer = TeachPc.readLine(new BufferedInputStream(socket.getInputStream()));
			if (answer == null || !answer.startsWith("DONE")) {
				callback.uploadFileNotify(channel, -1);
				return false;
			}
			callback.uploadFileNotify(channel, 100);
			return true;
		} catch (IOException e) {
			if (!cancel.get()) {
				callback.uploadFileNotify(channel, -1);
			}
			return false;
		} finally {
			close(file);
			close(socket);
		}
	}

	// ---------------------------------------------------------------- PPT and mouse

	/**
	 * A presentation command: open a file (0; a file the PC does not have yet is sent to it first),
	 * go to a page (1, pages counted from 1), next (2), previous (3), close (4), or open the file
	 * already open (5). Page changes are answered by PPTIndexNotify and opening by openPPTRetNotify.
	 */
	public synchronized void pptControl(final int type, final int page, final String path) {
		final InetSocketAddress address = connected();
		if (address == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				try {
					String name = path == null ? "" : new File(path).getName();
					String command = "PPT " + type + " " + page + " " + TeachPc.encode(name);
					String answer = request(address, command);
					if ("NOFILE".equals(answer) && type == PPT_OPEN && path != null && new File(path).isFile()) {
						// the PC does not have the presentation: send it, then open it
						if (send(address, "file", new File(path), 0, new AtomicBoolean(false))) {
							answer = request(address, command);
						}
					}
					answer(type, answer);
				} catch (IOException | RuntimeException e) {
					callback.InvokeFailNotify();
				}
			}
		});
	}

	private void answer(int type, String answer) {
		String[] parts = answer == null ? new String[0] : answer.split(" ");
		if (parts.length >= 4 && "OPEN".equals(parts[0])) {
			// the PC renders no page images here, so it answers with the page count only
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", OPEN_PAGES_ONLY);
				ret.put("message", TeachPc.decode(parts[2]));
				ret.put("count", Integer.parseInt(parts[1]));
				ret.put("content", new JSONArray());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			callback.openPPTRetNotify(ret.toString());
			callback.PPTIndexNotify(Integer.parseInt(parts[3]));
		} else if (parts.length == 2 && "PAGE".equals(parts[0])) {
			callback.PPTIndexNotify(Integer.parseInt(parts[1]));
		} else if (parts.length == 1 && "NOFILE".equals(parts[0]) && (type == PPT_OPEN || type == PPT_OPEN_CURRENT)) {
			callback.openPPTRetNotify(status(OPEN_NO_FILE, "文件不存在"));
		}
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

	/** Moves or clicks the PC's mouse (type as the PC defines it). */
	public synchronized void setMouse(final int type, final int x, final int y) {
		final InetSocketAddress address = connected();
		if (address == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				try {
					request(address, "MOUSE " + type + " " + x + " " + y);
				} catch (IOException e) {
					callback.InvokeFailNotify();
				}
			}
		});
	}

	// ---------------------------------------------------------------- helpers

	/** The PC logged into, or null after telling the caller by InvokeFailNotify. */
	private InetSocketAddress connected() {
		if (worker == null || loggedIn == null) {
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
			return null;
		}
		return loggedIn;
	}

	private static Socket open(InetSocketAddress address) throws IOException {
		Socket socket = new Socket();
		socket.connect(address, 3000);
		socket.setSoTimeout(15000);
		return socket;
	}

	/** One request line to the PC and its one answer line. */
	private static String request(InetSocketAddress address, String line)
			throws IOException {
		Socket socket = open(address);
		try {
			OutputStream out = socket.getOutputStream();
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			String answer = TeachPc.readLine(new BufferedInputStream(socket.getInputStream()));
			if (answer == null) {
				throw new IOException("no answer to " + line);
			}
			return answer;
		} finally {
			close(socket);
		}
	}

	private void post(Runnable task) {
		if (worker != null) {
			worker.execute(task);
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
