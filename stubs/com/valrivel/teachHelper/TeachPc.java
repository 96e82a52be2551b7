/*
 * Stand-in for the teaching-PC program that the maker's TeachHelper library talks to (a classroom PC on
 * the school LAN; the program is a device-side product no registry serves). It runs on this machine:
 * it answers searches on a UDP port (the discovery port: the system property teachpc.discovery.port,
 * which start() sets to the port it bound), and takes logins, files, photos, presentation and mouse
 * commands on a TCP port of 127.0.0.1. Received files land in its folder (photos in photos/), commands
 * are appended to commands.log there, and a presentation that is open is paged as the phone asks.
 *
 * Protocol (one request per TCP connection, UTF-8 lines):
 *   LOGIN                       -> OK <width> <height>
 *   UPLOAD file|photo <size> <name, URL-encoded>, then <size> bytes -> DONE <bytes> | FAIL <reason>
 *   PPT <type> <page> <file name, URL-encoded> -> OPEN <count> <name> <page> | PAGE <page> | NOFILE | CLOSED
 *   MOUSE <type> <x> <y>        -> OK
 *   LOGOUT                      -> OK
 * Search: datagram "TEACHHELPER-SEARCH" -> {"uuid","name","ip","port"}, sent after 1.5 s (a UPnP
 * device answers a search after a wait within the search's MX window).
 */
package com.valrivel.teachHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TeachPc {

	public static final String DISCOVERY_PORT_PROPERTY = "teachpc.discovery.port";
	static final String SEARCH = "TEACHHELPER-SEARCH";
	public static final String UUID = "uuid:teach-pc-0001";
	public static final String NAME = "教学电脑";
	static final int SCREEN_WIDTH = 1920;
	static final int SCREEN_HEIGHT = 1080;
	/** The wait before answering a search. */
	static final int ANSWER_DELAY_MILLIS = 1500;

	private final File folder;
	private final DatagramSocket discovery;
	private final ServerSocket server;
	private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean running = true;

	private File openPpt;
	private int pageCount;
	private int page;

	private TeachPc(File folder, int discoveryPort) throws IOException {
		this.folder = folder;
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + folder);
		}
		discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), discoveryPort));
		server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		daemon(new Runnable() {
			public void run() {
				answerSearches();
			}
		}, "teachpc-discovery");
		daemon(new Runnable() {
			public void run() {
				acceptRequests();
			}
		}, "teachpc-server");
	}

	/**
	 * Switches the PC on with the given folder as its disk; it answers searches on the port of
	 * teachpc.discovery.port when that is set, otherwise on a free port which it puts there.
	 */
	public static TeachPc start(File folder) throws IOException {
		String p = System.getProperty(DISCOVERY_PORT_PROPERTY);
		TeachPc pc = new TeachPc(folder, p == null ? 0 : Integer.parseInt(p));
		System.setProperty(DISCOVERY_PORT_PROPERTY, String.valueOf(pc.discovery.getLocalPort()));
		return pc;
	}

	/** Switches the PC off. */
	public void stop() {
		running = false;
		discovery.close();
		try {
			server.close();
		} catch (IOException ignored) {
			// closing
		}
	}

	/** The PC's disk. */
	public File folder() {
		return folder;
	}

	/** The commands received so far (as in commands.log), oldest first. */
	public List<String> commands() {
		synchronized (commands) {
			return new ArrayList<String>(commands);
		}
	}

	/** The page (from 1) the open presentation shows, 0 when none is open. */
	public synchronized int page() {
		return openPpt == null ? 0 : page;
	}

	// ---------------------------------------------------------------- discovery

	private void answerSearches() {
		byte[] buf = new byte[512];
		while (running) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				discovery.receive(in);
				String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).trim();
				if (!SEARCH.equals(text)) {
					continue;
				}
				JSONObject found = new JSONObject();
				found.put("uuid", UUID);
				found.put("name", NAME);
				found.put("ip", server.getInetAddress().getHostAddress());
				found.put("port", server.getLocalPort());
				final DatagramPacket out = new DatagramPacket(found.toString().getBytes(StandardCharsets.UTF_8), 0,
						found.toString().getBytes(StandardCharsets.UTF_8).length, in.getSocketAddress());
				// as a UPnP device answers a search after a wait within its MX window, not at once
				daemon(new Runnable() {
					public void run() {
						try {
							Thread.sleep(ANSWER_DELAY_MILLIS);
							discovery.send(out);
						} catch (IOException | InterruptedException e) {
							// switched off meanwhile
						}
					}
				}, "teachpc-answer");
			} catch (IOException | JSONException e) {
				if (!running) {
					return;
				}
			}
		}
	}

	// ---------------------------------------------------------------- requests

	private void acceptRequests() {
		while (running) {
			try {
				final Socket socket = server.accept();
				daemon(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "teachpc-request");
			} catch (IOException e) {
				if (!running) {
					return;
				}
			}
		}
	}

	private void serve(Socket socket) {
		try {
			socket.setSoTimeout(15000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String line = readLine(in);
			String[] parts = line == null ? new String[0] : line.split(" ");
			String answer;
			if (parts.length == 0) {
				answer = "FAIL empty";
			} else if ("LOGIN".equals(parts[0])) {
				record("login");
				answer = "OK " + SCREEN_WIDTH + " " + SCREEN_HEIGHT;
			} else if ("LOGOUT".equals(parts[0])) {
				record("logout");
				answer = "OK";
			} else if ("UPLOAD".equals(parts[0]) && parts.length == 4) {
				answer = receive("photo".equals(parts[1]), Long.parseLong(parts[2]), decode(parts[3]), in);
			} else if ("PPT".equals(parts[0]) && parts.length >= 3) {
				answer = presentation(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
						parts.length > 3 ? decode(parts[3]) : "");
			} else if ("MOUSE".equals(parts[0]) && parts.length == 4) {
				record("mouse " + parts[1] + " " + parts[2] + " " + parts[3]);
				answer = "OK";
			} else {
				answer = "FAIL unknown " + parts[0];
			}
			out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException | RuntimeException e) {
			// the phone went away; nothing to answer
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
				// closing
			}
		}
	}

	/** Stores the bytes that follow; a short stream leaves no file behind. */
	private String receive(boolean photo, long size, String name, InputStream in) throws IOException {
		File dir = photo ? new File(folder, "photos") : folder;
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return "FAIL no disk";
		}
		File target = new File(dir, new File(name).getName());
		long got = 0;
		FileOutputStream out = new FileOutputStream(target);
		try {
			byte[] buf = new byte[16 * 1024];
			while (got < size) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, size - got));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				got += n;
			}
		} finally {
			out.close();
		}
		if (got < size) {
			target.delete();
			return "FAIL short " + got;
		}
		record((photo ? "photo " : "upload ") + target.getName());
		return "DONE " + got;
	}

	private synchronized String presentation(int type, int requested, String name) {
		record("ppt " + type + " " + requested + " " + name);
		switch (type) {
		case TeachHelper.PPT_OPEN: {
			File f = name.isEmpty() ? null : new File(folder, new File(name).getName());
			if (f == null || !f.isFile()) {
				return "NOFILE";
			}
			openPpt = f;
			pageCount = TeachHelper.countSlides(f);
			page = Math.max(1, Math.min(pageCount, requested));
			return "OPEN " + pageCount + " " + encode(f.getName()) + " " + page;
		}
		case TeachHelper.PPT_OPEN_CURRENT:
			if (openPpt == null) {
				return "NOFILE";
			}
			return "OPEN " + pageCount + " " + encode(openPpt.getName()) + " " + page;
		case TeachHelper.PPT_GOTO:
			return showPage(requested);
		case TeachHelper.PPT_NEXT:
			return showPage(page + 1);
		case TeachHelper.PPT_PREVIOUS:
			return showPage(page - 1);
		case TeachHelper.PPT_CLOSE:
			openPpt = null;
			page = 0;
			pageCount = 0;
			return "CLOSED";
		default:
			return "FAIL type " + type;
		}
	}

	private String showPage(int p) {
		if (openPpt == null) {
			return "NOFILE";
		}
		page = Math.max(1, Math.min(pageCount, p));
		return "PAGE " + page;
	}

	// ---------------------------------------------------------------- helpers

	private void record(String line) {
		commands.add(line);
		FileWriter w = null;
		try {
			w = new FileWriter(new File(folder, "commands.log"), true);
			w.write(System.currentTimeMillis() + " " + line + "\n");
		} catch (IOException e) {
			// the log is a record only
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (IOException ignored) {
					// closing
				}
			}
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			line.write(c);
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
	}

	static String encode(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** Runs the PC until stopped: args [folder] (default teachHelper-pc in the temp folder). */
	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0 ? args[0]
				: new File(System.getProperty("java.io.tmpdir"), "teachHelper-pc").getPath());
		TeachPc pc = start(folder);
		System.out.println("teaching PC on, search port " + System.getProperty(DISCOVERY_PORT_PROPERTY)
				+ ", folder " + pc.folder());
		Thread.currentThread().join();
	}
}
