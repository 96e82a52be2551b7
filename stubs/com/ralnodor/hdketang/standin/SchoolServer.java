package com.ralnodor.hdketang.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnodor.hdketang.account.ApiPaths;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the school's servers (domain list, accounts, single sign-on, student records, contacts), which
 * no registry serves; it runs on this machine (127.0.0.1) so that the app can start and sign in under
 * Robolectric or on a device that reaches this machine.
 * <p>
 * Paths are not written here: each handler has the NAME of the app's path resource ({@code url_*}) or path
 * constant, and the caller passes name → path (from the app's R.string through Context.getString, or from
 * src/main/res/values/*.xml in {@link #main}). Answers follow the app's parsers (parser/, parser2/, entity/).
 * Values that the app 3DES-encrypts (DESede/ECB/PKCS5Padding, Base64, key = the app's {@code des_key}) are
 * decrypted before use. Data comes from a small seed file (school-seed.json beside this class): one school
 * with classes, teachers, parents and students; what the app posts is kept (see {@link #posted}) and answered
 * from. The purchase state answers "unpaid" unless a test sets it with {@link #setPaid}.
 * <p>
 * Hosts: every {@code *_url} of the Domain record points at this machine. The app adds ":80" to the business
 * host (api_url) when it carries no port (BaseApi, AppConfig.getBackupAddress, lbs ApiUrls), so the
 * server also listens on 127.0.0.1:80 when it may (root) and then gives it without a port; otherwise it
 * carries the main port. lp_url names the push channel (a WebSocket server on a port of its own, PushAnswers). Start: {@code new SchoolServer(paths, desKey, seedFile).start(port)}, or
 * {@code java com.ralnodor.hdketang.standin.SchoolServer [port] [projectDir]}.
 */
public class SchoolServer {

	// ---- names of the paths served (the app's resource names; ApiPaths constants by their field name)
	/** The domain list (AccountApi.loadDomains). */
	public static final String DOMAIN_LIST = "url_domain_list";
	/** Sign-in with account and password (AccountApi.login / loginWithCredentials). */
	public static final String LOGIN = "url_login";
	/** Accounts linked to an account name or mobile (AccountApi.loadRelationAccounts). */
	public static final String RELATION_ACCOUNTS = "url_relation_accounts";
	/** Single sign-on: ApiPaths.VERIFY_AUTH_INFO_PATH on sso_url, data = 3DES json. */
	public static final String SSO_VERIFY = "VERIFY_AUTH_INFO_PATH";
	public static final String USER_PROFILE = "url_get_user_profile";
	public static final String USER_PROFILE_YJT = "url_user_profile_forYjt";
	public static final String JOINED_GROUPS = "url_joined_groups";
	public static final String GROUPS_FOR_PARENT = "url_get_groups_for_parent";
	public static final String GROUPS_FOR_TEACHER = "url_get_groups_for_teacher";
	public static final String ALL_USER_PROFILE = "url_get_all_user_profile";
	public static final String ADDRESSBOOK_CHECK = "url_addressbook_check_update";
	public static final String ADDRESSBOOK_FLAG = "url_addressbook_update_flag";
	public static final String STUDENT_DETAIL = "url_student_detail_info";
	public static final String BUY_STATE = "url_query_buy_state";
	public static final String SCHOOL_CLASSES = "url_tms_querySchoolClass";
	public static final String NEW_VERSION = "url_get_new_versionNo";
	public static final String SCHOOL_ACCOUNTS = "url_schoolno_getAllAttentionSchoolNo";

	/** Every name this server answers; the caller looks up a path for each (a missing one is skipped). */
	public static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList(DOMAIN_LIST, LOGIN,
			RELATION_ACCOUNTS, SSO_VERIFY, USER_PROFILE, USER_PROFILE_YJT, JOINED_GROUPS, GROUPS_FOR_PARENT,
			GROUPS_FOR_TEACHER, ALL_USER_PROFILE, ADDRESSBOOK_CHECK, ADDRESSBOOK_FLAG, STUDENT_DETAIL, BUY_STATE,
			SCHOOL_CLASSES, NEW_VERSION, SCHOOL_ACCOUNTS));

	/** The message of a refused sign-in (wrong account or password). */
	public static final String WRONG_PASSWORD = "用户名或密码错误";

	static final String TEACHER = "3";
	static final String PARENT = "2";
	static final String STUDENT = "1";

	/** One request as received: the path name, and its parameters with encrypted values decrypted. */
	public static class Posted {
		public final String name;
		public final String method;
		public final Map<String, String> params;

		Posted(String name, String method, Map<String, String> params) {
			this.name = name;
			this.method = method;
			this.params = params;
		}

		@Override
		public String toString() {
			return method + " " + name + " " + params;
		}
	}

	/** The answer of one path: {status, body} for the request's parameters. */
	public interface Answer {
		/** Returns {status, body}. */
		Object[] answer(Map<String, String> params) throws Exception;
	}

	private final List<Runnable> resets = new ArrayList<Runnable>();

	/** What a part of this server runs on {@link #reset} to forget what was posted to it. */
	void onReset(Runnable r) {
		resets.add(r);
	}

	/** Serves a path resource of the app (a {@code url_*} name given to the constructor). */
	public void answer(String name, Answer a) {
		answers.put(name, a);
	}

	/** The answer of a served name (a part, or a test, that does its work through another part's answer). */
	public Answer answerOf(String name) {
		return answers.get(name);
	}

	/** Serves a path that the app holds as a constant (its value, e.g. an ApiUrls field); the path is its name. */
	public void answerPath(String constant, Answer a) {
		String path = pathOf(constant);
		pathByName.put(path, path);
		nameByPath.put(path, path);
		answers.put(path, a);
	}

	private final Map<String, String> pathByName = new LinkedHashMap<String, String>();
	private final Map<String, String> nameByPath = new HashMap<String, String>();
	private final Map<String, Answer> answers = new HashMap<String, Answer>();
	private final String desKey;
	final JsonObject seed;
	final Gson gson = new Gson();

	private final List<Posted> posted = Collections.synchronizedList(new ArrayList<Posted>());
	private final Set<String> paidUsers = Collections.synchronizedSet(new HashSet<String>());
	/** the version offered: the seed's app_version record, or one a test set (setVersion) */
	private volatile JsonObject version;
	/** session id / sso ut by user name, given at sign-in */
	final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
	/** address-book "changed" flag by user id (the app clears it with url_addressbook_update_flag) */
	private final Map<String, String> addressBookFlag = Collections.synchronizedMap(new HashMap<String, String>());

	/** Handler threads do not keep a test JVM alive. */
	private static final java.util.concurrent.ThreadFactory DAEMON = new java.util.concurrent.ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "school-server");
			t.setDaemon(true);
			return t;
		}
	};

	private HttpServer server;
	private HttpServer server80;
	/** the push channel (WebSocket, PushAnswers.Channel): lp_url points at it */
	private PushAnswers.Channel channel;
	private int port;

	/**
	 * @param paths  name (see {@link #NAMES}) → path as the app has it (a path, or a path with "?data=")
	 * @param desKey the app's des_key
	 * @param seedFile the seed JSON (school-seed.json)
	 */
	public SchoolServer(Map<String, String> paths, String desKey, File seedFile) throws IOException {
		this.desKey = desKey;
		this.seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8))
				.getAsJsonObject();
		for (Map.Entry<String, String> e : paths.entrySet()) {
			if (e.getValue() == null || e.getValue().trim().isEmpty()) {
				continue;
			}
			String path = pathOf(e.getValue());
			pathByName.put(e.getKey(), path);
			nameByPath.put(path, e.getKey());
		}
		registerAnswers();
		registerParts();
		registerPages();
	}

	/** The seed file next to this class in a project checkout (dir = the project's base directory). */
	public static File seedFile(File projectDir) {
		String override = System.getProperty("standin.seed");
		if (override != null && !override.isEmpty()) {
			return new File(override);
		}
		return new File(projectDir, "stubs/com/ralnodor/hdketang/standin/school-seed.json");
	}

	/** "/a/b?data=" or "http://h:1/a/b" → "/a/b" */
	static String pathOf(String value) {
		String v = value.trim();
		Matcher m = Pattern.compile("^[a-zA-Z]+://[^/]*").matcher(v);
		if (m.find()) {
			v = v.substring(m.end());
		}
		int q = v.indexOf('?');
		if (q >= 0) {
			v = v.substring(0, q);
		}
		if (!v.startsWith("/")) {
			v = "/" + v;
		}
		return v;
	}

	// ------------------------------------------------------------------ start / stop

	/**
	 * Listens on 127.0.0.1:port, and also on 127.0.0.1:80 when that is free and may be bound (see the class
	 * comment). Returns this.
	 */
	public synchronized SchoolServer start(int port) throws IOException {
		if (server != null) {
			return this;
		}
		// the port is the one the app's entry address names; another run on this machine may hold it a while
		long giveUp = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
				break;
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > giveUp) {
					throw e;
				}
				log("port " + port + " busy, waiting");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
		server.createContext("/", new Dispatcher());
		server.setExecutor(Executors.newCachedThreadPool(DAEMON));
		server.start();
		this.port = server.getAddress().getPort();
		if (this.port != 80 && !"false".equals(System.getProperty("standin.port80"))) {
			try {
				server80 = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				server80.createContext("/", new Dispatcher());
				server80.setExecutor(Executors.newCachedThreadPool(DAEMON));
				server80.start();
			} catch (IOException | SecurityException e) {
				server80 = null;
				log("port 80 not available (" + e + "); api_url and lp_url carry port " + this.port);
			}
		}
		channel = PushAnswers.startChannel(this);
		log("listening on 127.0.0.1:" + this.port + (server80 != null ? " and 127.0.0.1:80" : "") + ", push channel on "
				+ channel.getPort() + ", paths " + pathByName);
		return this;
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		if (server80 != null) {
			server80.stop(0);
			server80 = null;
		}
		if (channel != null) {
			channel.close();
			channel = null;
		}
	}

	/**
	 * Sends a push message (the JSON text the app's ListenterClient reads, e.g.
	 * {"type":"notify","value":[...]}) to every push connection where the user has logged in; returns how many
	 * connections got it (0 while the app has not connected and logged in).
	 */
	public int push(String userName, String json) {
		PushAnswers.Channel c = channel;
		return c == null ? 0 : c.send(userName, json);
	}

	public int getPort() {
		return port;
	}

	/** The address of a named path on this server (main port). */
	public String urlOf(String name) {
		return "http://127.0.0.1:" + port + pathByName.get(name);
	}

	/** The requests received so far, oldest first. */
	public List<Posted> posted() {
		synchronized (posted) {
			return new ArrayList<Posted>(posted);
		}
	}

	/** The requests received for one name. */
	public List<Posted> posted(String name) {
		List<Posted> result = new ArrayList<Posted>();
		for (Posted p : posted()) {
			if (p.name.equals(name)) {
				result.add(p);
			}
		}
		return result;
	}

	/** Forgets what was posted (sessions, flags, purchases set by a test, the request log): back to the seed. */
	public void reset() {
		for (Runnable r : resets) {
			r.run();
		}
		posted.clear();
		paidUsers.clear();
		sessions.clear();
		addressBookFlag.clear();
	}

	/** Whether a test marked the user's purchase paid. */
	boolean paid(String userName) {
		return paidUsers.contains(userName);
	}

	/** Marks a user's purchase as paid or unpaid; only a test calls this (the default is unpaid). */
	public void setPaid(String userName, boolean paid) {
		if (paid) {
			paidUsers.add(userName);
		} else {
			paidUsers.remove(userName);
		}
	}

	/**
	 * Offers another version record until reset (as the seed's app_version: version_id, version_no, notes, file),
	 * e.g. a version newer than the installed one; only a test calls this. Its release notes and file are served.
	 */
	public void setVersion(JsonObject record) {
		serveVersion(record);
		version = record;
	}

	/**
	 * Serves a version record's release notes (the teachers' and the parents' page under its release prefix, which
	 * UxinVersion.getRelease_url completes) and its file (an archive made from the record) at their paths.
	 */
	private void serveVersion(final JsonObject v) {
		for (String page : new String[] { "teacher.html", "parents.html" }) {
			answerPath(versionPath(v, "release") + page, new Answer() {
				public Object[] answer(Map<String, String> p) {
					return page("<h3>" + s(v, "version_no") + "</h3><p>" + s(v, "notes") + "</p>");
				}
			});
		}
		answerPath(versionPath(v, "download"), new Answer() {
			public Object[] answer(Map<String, String> p) throws IOException {
				ByteArrayOutputStream apk = new ByteArrayOutputStream();
				java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(apk);
				zip.putNextEntry(new java.util.zip.ZipEntry("version.txt"));
				zip.write((s(v, "version_id") + " " + s(v, "version_no")).getBytes(StandardCharsets.UTF_8));
				zip.close();
				return new Object[] { 200, apk.toByteArray(), "application/vnd.android.package-archive" };
			}
		});
	}

	/**
	 * The school's web pages the app opens (UrlBuilder 4113, 4117, 4148), each in its plainest form from its query:
	 * the user centre's change-password form, whose post sets that user's password here, its forgotten-password form
	 * (SignInActivity.openForgetPassword, no query: the account, its mobile and a new password), whose post sets
	 * that account's password when the mobile is the account's, and the help and online customer service pages
	 * naming the user (and area) they were opened for. A reset gives the seed's users their seed passwords again.
	 */
	private void registerPages() {
		final Map<JsonObject, String> seedPasswords = new java.util.IdentityHashMap<JsonObject, String>();
		for (JsonObject u : users()) {
			seedPasswords.put(u, s(u, "password"));
		}
		onReset(new Runnable() {
			public void run() {
				for (Map.Entry<JsonObject, String> e : seedPasswords.entrySet()) {
					e.getKey().addProperty("password", e.getValue());
				}
			}
		});
		final String forgetPath = "/tms/ucUser/forgetPwdUxin.do";
		answerPath(forgetPath, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = userByName(p.get("username"));
				if (first(p, "password") == null) {
					return page("<form method=\"post\" action=\"" + forgetPath + "\">账号<input type=\"text\" name=\"username\">"
							+ "手机号<input type=\"text\" name=\"mobile\">新密码<input type=\"password\" name=\"password\">"
							+ "<input type=\"submit\" value=\"重置密码\"></form>");
				}
				if (u == null || first(p, "mobile") == null || !s(u, "mobile").equals(p.get("mobile"))) {
					return page("<p>账号与手机号不匹配</p>");
				}
				u.addProperty("password", p.get("password"));
				return page("<p>" + html(p.get("username")) + " 的密码已重置</p>");
			}
		});
		answerPath(ApiPaths.MODIFY_PASSWORD_PATH, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = userByName(p.get("username"));
				String name = html(p.get("username"));
				if (u != null && first(p, "password") != null) {
					u.addProperty("password", p.get("password"));
					return page("<p>" + name + " 的密码已修改</p>");
				}
				return page("<form method=\"post\" action=\"" + ApiPaths.MODIFY_PASSWORD_PATH + "\">" + name
						+ "<input type=\"hidden\" name=\"username\" value=\"" + name + "\">"
						+ "<input type=\"password\" name=\"password\"><input type=\"submit\" value=\"修改密码\"></form>");
			}
		});
		answerPath(ApiPaths.HELP_PAGE_PATH, new Answer() {
			public Object[] answer(Map<String, String> p) {
				return page("<h3>帮助</h3><p>" + html(p.get("username")) + " " + html(p.get("tel")) + "</p><p>"
						+ html(p.get("area")) + "</p>");
			}
		});
		answerPath(ApiPaths.QNKF_PAGE_PATH, new Answer() {
			public Object[] answer(Map<String, String> p) {
				return page("<h3>在线客服</h3><p>" + html(p.get("user_name")) + "</p>");
			}
		});
	}

	private static Object[] page(String body) {
		String html = "<html><body>" + body + "</body></html>";
		return new Object[] { 200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8" };
	}

	private static String html(String v) {
		return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The address (on the business host) of a version's release notes' prefix or of its file. */
	static String versionPath(JsonObject v, String what) {
		return "/app/version/" + ("release".equals(what) ? s(v, "version_id") + "/" : s(v, "file"));
	}

	static void log(String s) {
		System.out.println("[SchoolServer] " + s);
	}

	// ------------------------------------------------------------------ dispatch

	private class Dispatcher implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			int status;
			String body;
			byte[] raw = null;
			String contentType = "application/json; charset=UTF-8";
			try {
				String path = ex.getRequestURI().getRawPath();
				String name = nameByPath.get(path);
				Map<String, String> params = readParams(ex);
				if (name == null || !answers.containsKey(name)) {
					status = 404;
					body = "{\"error\":{\"code\":\"404\",\"message\":\"no such path: " + path + "\"}}";
					log("404 " + ex.getRequestMethod() + " " + ex.getRequestURI());
				} else {
					posted.add(new Posted(name, ex.getRequestMethod(), params));
					Object[] a = answers.get(name).answer(params);
					status = (Integer) a[0];
					if (a[1] instanceof byte[]) { // a served file (ChatAnswers: uploaded files)
						raw = (byte[]) a[1];
						contentType = a.length > 2 ? (String) a[2] : "application/octet-stream";
						body = raw.length + " bytes " + contentType;
					} else {
						body = (String) a[1];
					}
					log(ex.getRequestMethod() + " " + name + " " + masked(params) + " -> " + status + " "
							+ (body.length() > 300 ? body.substring(0, 300) + "…" : body));
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				body = "{\"error\":{\"code\":\"500\",\"message\":\"" + e + "\"}}";
			}
			byte[] bytes = raw != null ? raw : body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", contentType);
			ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
			ex.sendResponseHeaders(status, bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	/** Query and form parameters; each value that is 3DES text under des_key is replaced by its plain text. */
	private Map<String, String> readParams(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		List<Part> parts = new ArrayList<Part>();
		URI uri = ex.getRequestURI();
		parseForm(uri.getRawQuery(), params);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
			if (type == null || type.contains("x-www-form-urlencoded")) {
				parseForm(text, params);
			} else if (type.contains("json")) {
				params.put("body", text);
			} else if (type.contains("multipart/form-data")) {
				parseMultipart(type, buf.toByteArray(), params, parts);
			}
		}
		fileParts.set(parts);
		for (Map.Entry<String, String> e : params.entrySet()) {
			String plain = decrypt(e.getValue());
			if (plain != null) {
				e.setValue(plain);
			}
		}
		return params;
	}

	/** One file part of a multipart/form-data request, kept in memory. */
	static final class Part {
		final String field;
		final String fileName;
		final String contentType;
		final byte[] data;

		Part(String field, String fileName, String contentType, byte[] data) {
			this.field = field;
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	/** The file parts of the request being answered (set by readParams on the handler thread). */
	private final ThreadLocal<List<Part>> fileParts = new ThreadLocal<List<Part>>();

	/** The file parts of the multipart/form-data request now being answered, in order (empty if none). */
	List<Part> fileParts() {
		List<Part> parts = fileParts.get();
		return parts == null ? Collections.<Part>emptyList() : parts;
	}

	/**
	 * multipart/form-data: each text part becomes a parameter; each file part (one with a filename) is kept in
	 * {@code parts}, and its field name maps to its file name in the parameters.
	 */
	private static void parseMultipart(String type, byte[] body, Map<String, String> params, List<Part> parts) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!bm.find()) {
			return;
		}
		byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLineEnd(body, start);
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			} else if (end >= 1 && body[end - 1] == '\n') {
				end -= 1;
			}
			byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int h = indexOf(body, headerEnd, start);
			if (h < 0 || h > end) {
				pos = next;
				continue;
			}
			String headers = new String(body, start, h - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, h + headerEnd.length, Math.max(h + headerEnd.length, end));
			Matcher name = Pattern.compile("(?i)name=\"([^\"]*)\"").matcher(headers);
			Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
			Matcher ct = Pattern.compile("(?im)^Content-Type:\\s*(.+)$").matcher(headers);
			String field = name.find() ? name.group(1) : "";
			if (file.find()) {
				parts.add(new Part(field, file.group(1), ct.find() ? ct.group(1).trim() : "application/octet-stream",
						content));
				params.put(field, file.group(1));
			} else {
				params.put(field, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int skipLineEnd(byte[] b, int i) {
		if (i < b.length && b[i] == '\r') {
			i++;
		}
		if (i < b.length && b[i] == '\n') {
			i++;
		}
		return i;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The parameters for the log, passwords hidden. */
	private static String masked(Map<String, String> params) {
		Map<String, String> m = new LinkedHashMap<String, String>(params);
		for (Map.Entry<String, String> e : m.entrySet()) {
			String k = e.getKey().toLowerCase();
			if (k.contains("pass") || k.contains("pwd")) {
				e.setValue("***");
			} else if (e.getValue() != null && e.getValue().contains("\"password\"")) {
				e.setValue(e.getValue().replaceAll("\"password\"\\s*:\\s*\"[^\"]*\"", "\"password\":\"***\""));
			}
		}
		return m.toString();
	}

	private static void parseForm(String raw, Map<String, String> into) throws IOException {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			into.put(k, v);
		}
	}

	/**
	 * The plain text of a value the app encrypted with util.DesCipher (DESede/ECB/PKCS5Padding, Base64, key =
	 * the UTF-8 bytes of des_key: 16 bytes as K1 K2 K1, else the first 24, zero-padded); null when the value is
	 * not such text.
	 */
	String decrypt(String value) {
		if (desKey == null || value == null || value.length() < 12 || value.length() % 4 != 0
				|| !value.matches("[A-Za-z0-9+/]+=*")) {
			return null;
		}
		try {
			byte[] raw = Base64.getDecoder().decode(value);
			if (raw.length == 0 || raw.length % 8 != 0) {
				return null;
			}
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes(desKey), "DESede"));
			byte[] plain = cipher.doFinal(raw);
			String text = new String(plain, StandardCharsets.UTF_8);
			if (!Arrays.equals(text.getBytes(StandardCharsets.UTF_8), plain)) {
				return null;
			}
			for (char c : text.toCharArray()) {
				if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') {
					return null;
				}
			}
			return text;
		} catch (Exception e) {
			return null;
		}
	}

	/** The same text encrypted as the app does (for answers the app decrypts, and for tests). */
	public String encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes(desKey), "DESede"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] keyBytes(String key) {
		byte[] raw = key.getBytes(StandardCharsets.UTF_8);
		if (raw.length == 16) {
			byte[] k = new byte[24];
			System.arraycopy(raw, 0, k, 0, 16);
			System.arraycopy(raw, 0, k, 16, 8);
			return k;
		}
		return Arrays.copyOf(raw, 24);
	}

	// ------------------------------------------------------------------ seed access

	List<JsonObject> users() {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : seed.getAsJsonArray("users")) {
			list.add(e.getAsJsonObject());
		}
		return list;
	}

	List<JsonObject> classes() {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : seed.getAsJsonArray("classes")) {
			list.add(e.getAsJsonObject());
		}
		return list;
	}

	static String s(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static List<String> list(JsonObject o, String key) {
		List<String> result = new ArrayList<String>();
		if (o != null && o.has(key)) {
			for (JsonElement e : o.getAsJsonArray(key)) {
				result.add(e.getAsString());
			}
		}
		return result;
	}

	JsonObject userByName(String name) {
		for (JsonObject u : users()) {
			if (s(u, "name").equals(name)) {
				return u;
			}
		}
		return null;
	}

	JsonObject userById(String id) {
		for (JsonObject u : users()) {
			if (s(u, "id").equals(id)) {
				return u;
			}
		}
		return null;
	}

	JsonObject classById(String id) {
		for (JsonObject c : classes()) {
			if (s(c, "id").equals(id)) {
				return c;
			}
		}
		return null;
	}

	/** The classes a user belongs to: a teacher's, a student's own, a parent's children's. */
	List<JsonObject> classesOf(JsonObject user) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		String type = s(user, "user_type");
		if (TEACHER.equals(type)) {
			for (JsonObject c : classes()) {
				if (list(c, "teachers").contains(s(user, "name"))) {
					result.add(c);
				}
			}
		} else if (STUDENT.equals(type)) {
			JsonObject c = classById(s(user, "class"));
			if (c != null) {
				result.add(c);
			}
		} else {
			for (String child : list(user, "children")) {
				JsonObject c = classById(s(userByName(child), "class"));
				if (c != null && !result.contains(c)) {
					result.add(c);
				}
			}
		}
		return result;
	}

	List<JsonObject> studentsOf(JsonObject clazz) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		for (JsonObject u : users()) {
			if (STUDENT.equals(s(u, "user_type")) && s(u, "class").equals(s(clazz, "id"))) {
				result.add(u);
			}
		}
		return result;
	}

	List<JsonObject> parentsOf(JsonObject clazz) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		for (JsonObject student : studentsOf(clazz)) {
			for (String p : list(student, "parents")) {
				JsonObject parent = userByName(p);
				if (parent != null && !result.contains(parent)) {
					result.add(parent);
				}
			}
		}
		return result;
	}

	List<JsonObject> teachersOf(JsonObject clazz) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		for (String t : list(clazz, "teachers")) {
			JsonObject teacher = userByName(t);
			if (teacher != null) {
				result.add(teacher);
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ answer shapes

	static Object[] ok(JsonElement body) {
		return new Object[] { 200, body.toString() };
	}

	/** A refusal in the shape ErrorMessageHelper / ErrorHelper read: {"error":{"code","message"}}. */
	static Object[] refused(int httpStatus, String code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", error);
		return new Object[] { httpStatus, body.toString() };
	}

	/** A user as UserParser reads it ("profile" object). */
	JsonObject profile(JsonObject u) {
		JsonObject p = new JsonObject();
		p.addProperty("id", s(u, "id"));
		p.addProperty("school_id", s(seed.getAsJsonObject("school"), "id"));
		p.addProperty("relation_account", relationAccount(u));
		p.addProperty("user_type", s(u, "user_type"));
		p.addProperty("name", s(u, "name"));
		p.addProperty("real_name", s(u, "real_name"));
		p.addProperty("nick_name", u.has("nick_name") ? s(u, "nick_name") : s(u, "real_name"));
		p.addProperty("sex", s(u, "sex"));
		p.addProperty("header_image_url", s(u, "header_image_url"));
		p.addProperty("mobile", s(u, "mobile"));
		p.addProperty("sign", "");
		p.addProperty("verify_when_follow", "0");
		p.addProperty("permission_level", "1");
		p.addProperty("area_id", s(seed.getAsJsonObject("area"), "areaId"));
		p.addProperty("subject", s(u, "subject"));
		String flag = addressBookFlag.get(s(u, "id"));
		p.addProperty("flag_of_updating", flag == null ? "true" : flag);
		return p;
	}

	/** Parent ↔ child account names, comma separated. */
	String relationAccount(JsonObject u) {
		List<String> names = STUDENT.equals(s(u, "user_type")) ? list(u, "parents") : list(u, "children");
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(n);
		}
		return sb.toString();
	}

	/** A contact as parser2.FriendParser / FriendFactory read it (flat profile object). */
	JsonObject friend(JsonObject u) {
		JsonObject f = new JsonObject();
		f.addProperty("id", s(u, "id"));
		f.addProperty("school_id", s(seed.getAsJsonObject("school"), "id"));
		f.addProperty("user_type", s(u, "user_type"));
		f.addProperty("sex", s(u, "sex"));
		f.addProperty("real_name", s(u, "real_name"));
		f.addProperty("name", s(u, "name"));
		f.addProperty("header_image_url", "");
		f.addProperty("mobile", s(u, "mobile"));
		f.addProperty("sign", "");
		f.addProperty("subject", s(u, "subject"));
		f.addProperty("children_account", PARENT.equals(s(u, "user_type")) ? relationAccount(u) : "");
		String studentNumber = s(u, "student_number");
		if (PARENT.equals(s(u, "user_type")) && !list(u, "children").isEmpty()) {
			studentNumber = s(userByName(list(u, "children").get(0)), "student_number");
		}
		f.addProperty("student_number", studentNumber);
		return f;
	}

	/**
	 * The group types the app's contact tree reads from "group_type" (GroupDao, FriendDao.getGroupMembers,
	 * ContactTreeManager): "GG" a class group (its parents and students, split by the members' user_type into
	 * the "家长组" and "学生组" nodes; a parent's tree adds a "TG" teacher node of the same id itself), "CG" a
	 * chat group (kept apart from the tree).
	 */
	static final String CLASS_GROUP = "GG";
	static final String CHAT_GROUP = "CG";

	/**
	 * A class's group: id the class id (numeric, as GroupDao.getFriendGroupById and toTeacherGroups take it),
	 * named after the class, with its teachers, parents and students.
	 */
	JsonObject classGroup(JsonObject clazz) {
		List<JsonObject> members = new ArrayList<JsonObject>(teachersOf(clazz));
		members.addAll(parentsOf(clazz));
		members.addAll(studentsOf(clazz));
		String creator = members.isEmpty() ? "" : s(members.get(0), "id");
		JsonObject g = group(s(clazz, "id"), s(clazz, "name"), CLASS_GROUP, clazz, creator, members);
		// the class the group stands for (FriendGroupParser; the contact picker's class info)
		g.addProperty("yjt_group_id", s(clazz, "id"));
		return g;
	}

	/** A group as FriendGroupJsonParser / parser2.FriendGroupParser read it. */
	JsonObject group(String id, String name, String groupType, JsonObject clazz, String creatorId,
			List<JsonObject> members) {
		JsonObject g = new JsonObject();
		g.addProperty("id", id);
		g.addProperty("name", name);
		g.addProperty("creator_id", creatorId);
		g.addProperty("members_count", String.valueOf(members.size()));
		g.addProperty("created_at", "2024-09-01 08:00:00");
		g.addProperty("save", "1");
		g.addProperty("set_name", name);
		g.addProperty("header_image_url", "");
		g.addProperty("group_type", groupType);
		g.addProperty("school_id", s(seed.getAsJsonObject("school"), "id"));
		g.addProperty("class_id", s(clazz, "id"));
		g.addProperty("grade_id", s(clazz, "grade_id"));
		JsonArray m = new JsonArray();
		for (JsonObject u : members) {
			m.add(friend(u));
		}
		g.add("members", m);
		return g;
	}

	/** The Domain record (entity/Domain.java): every host on this machine. */
	JsonObject domain() {
		String host = "http://127.0.0.1:" + port;
		String business = server80 != null ? "http://127.0.0.1" : host;
		JsonObject area = seed.getAsJsonObject("area");
		JsonObject d = new JsonObject();
		d.addProperty("api_url", business);
		// the push channel has its own port (port 80 may be this HTTP server's); the app adds ":80" only to a
		// host without a port (SocketConnectManager)
		d.addProperty("lp_url", channel != null ? "http://127.0.0.1:" + channel.getPort() : business);
		for (String k : new String[] { "pls_url", "sso_url", "tms_url", "gl_url", "pat_url", "cms_url", "hdxx_url",
				"lcs_url", "tqms_url", "eng_url", "wk_url", "upload_url" }) {
			d.addProperty(k, host);
		}
		d.addProperty("areaCode", s(area, "areaCode"));
		d.addProperty("areaId", s(area, "areaId"));
		d.addProperty("areaName", s(area, "areaName"));
		return d;
	}

	static String first(Map<String, String> params, String... keys) {
		for (String k : keys) {
			String v = params.get(k);
			if (v != null && !v.isEmpty()) {
				return v;
			}
		}
		return null;
	}

	/** The json object of a "data" parameter (plain or decrypted), or an empty object. */
	static JsonObject data(Map<String, String> params) {
		String d = params.get("data");
		if (d == null || d.isEmpty()) {
			return new JsonObject();
		}
		try {
			return JsonParser.parseString(d).getAsJsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	/** The signed-in user a request names (user_name / userName / user_id / userId …). */
	JsonObject requester(Map<String, String> params) {
		String name = first(params, "user_name", "userName", "username", "parent_name");
		if (name != null && userByName(name) != null) {
			return userByName(name);
		}
		String id = first(params, "user_id", "userId", "id");
		return id == null ? null : userById(id);
	}

	/** The account and password check of every sign-in path. */
	JsonObject authenticate(String account, String password) {
		JsonObject u = account == null ? null : userByName(account);
		if (u == null || password == null || !s(u, "password").equals(password)) {
			return null;
		}
		return u;
	}

	// ------------------------------------------------------------------ the answers

	private void registerAnswers() {
		answers.put(DOMAIN_LIST, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonArray list = new JsonArray();
				list.add(domain());
				JsonObject body = new JsonObject();
				body.add("rtns", list);
				return ok(body);
			}
		});

		answers.put(RELATION_ACCOUNTS, new Answer() {
			public Object[] answer(Map<String, String> p) {
				// AccountApi.loadRelationAccounts sends the typed account (a name or a mobile) as "account"
				String account = p.get("account");
				if (account == null || account.isEmpty()) {
					return refused(200, "1001", "用户不存在");
				}
				JsonArray result = new JsonArray();
				for (JsonObject u : users()) {
					if (s(u, "name").equals(account) || s(u, "mobile").equals(account)) {
						result.add(friend(u));
					}
				}
				JsonObject body = new JsonObject();
				body.add("users_profile", result);
				return ok(body);
			}
		});

		answers.put(LOGIN, new Answer() {
			public Object[] answer(Map<String, String> p) {
				// AccountApi.login and ApiClient.login: user_name, user_password
				JsonObject u = authenticate(p.get("user_name"), p.get("user_password"));
				if (u == null) {
					return refused(200, "1089", WRONG_PASSWORD);
				}
				String session = UUID.randomUUID().toString().replace("-", "");
				sessions.put(s(u, "name"), session);
				JsonObject body = new JsonObject();
				body.add("profile", profile(u));
				body.addProperty("session_id", session);
				return ok(body);
			}
		});

		answers.put(SSO_VERIFY, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject d = data(p);
				JsonObject u = authenticate(s(d, "username"), s(d, "password"));
				JsonObject body = new JsonObject();
				if (u == null) {
					body.addProperty("authFlg", "1");
					body.addProperty("authInfo", WRONG_PASSWORD);
					body.addProperty("ut", "");
					return ok(body);
				}
				String ut = sessions.get(s(u, "name"));
				if (ut == null) {
					ut = UUID.randomUUID().toString().replace("-", "");
					sessions.put(s(u, "name"), ut);
				}
				body.addProperty("authFlg", "0");
				body.addProperty("authInfo", "");
				body.addProperty("ut", ut);
				if ("upload".equals(s(d, "type"))) {
					// SSOUploadInfoParser reads the upload token under this key
					body.addProperty("u_upload_token", ut);
				}
				JsonObject user = new JsonObject();
				JsonArray classes = new JsonArray();
				for (JsonObject c : classesOf(u)) {
					JsonObject ci = new JsonObject();
					ci.addProperty("classId", s(c, "id"));
					ci.addProperty("className", s(c, "name"));
					ci.addProperty("classCode", s(c, "code"));
					ci.addProperty("gradeCode", s(c, "gradeCode"));
					classes.add(ci);
				}
				user.add("schoolClasses", classes);
				user.addProperty("headPhoto", "");
				JsonObject school = new JsonObject();
				school.addProperty("schoolName", s(seed.getAsJsonObject("school"), "name"));
				school.addProperty("schoolId", s(seed.getAsJsonObject("school"), "id"));
				user.add("school", school);
				JsonObject area = seed.getAsJsonObject("area");
				JsonObject a = new JsonObject();
				a.addProperty("areaCode", s(area, "areaCode"));
				a.addProperty("areaId", s(area, "areaId"));
				a.addProperty("areaname", s(area, "areaName"));
				a.addProperty("fid", "0");
				a.addProperty("fullname", s(area, "areaName"));
				a.addProperty("isNode", "1");
				a.addProperty("levelFlg", "3");
				user.add("area", a);
				user.addProperty("regFlg", "1");
				body.add("user", user);
				return ok(body);
			}
		});

		// UserApi.fetchUserInfo / fetchUserProfile and ApiClient.fetchUser name the user as user_name
		Answer profileAnswer = new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = userByName(p.get("user_name"));
				if (u == null) {
					return refused(200, "1001", "用户不存在");
				}
				JsonObject body = new JsonObject();
				body.add("profile", profile(u));
				return ok(body);
			}
		};
		answers.put(USER_PROFILE, profileAnswer);
		// a contact's profile: AccountApi.fetchUserInfo and ApiClient.fetchFriendRequest send its user_id,
		// UserApi.fetchFriendProfile its user_name
		answers.put(USER_PROFILE_YJT, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = p.containsKey("user_id") ? userById(p.get("user_id")) : userByName(p.get("user_name"));
				if (u == null) {
					return refused(200, "1001", "用户不存在");
				}
				JsonObject body = new JsonObject();
				body.add("profile", friend(u));
				return ok(body);
			}
		});

		// joined groups (url_joined_groups): the chat groups ("CG") the user is in, answered by ChatAnswers,
		// which keeps them.

		// a parent's fixed groups: the class group ("GG") of each child's class
		answers.put(GROUPS_FOR_PARENT, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = userByName(p.get("user_name")); // UserApi and ApiClient send it
				JsonArray groups = new JsonArray();
				if (u != null) {
					for (JsonObject c : classesOf(u)) {
						groups.add(classGroup(c));
					}
				}
				JsonObject body = new JsonObject();
				body.add("groups", groups);
				return ok(body);
			}
		});
		// a teacher's fixed groups: the class group ("GG") of each class the teacher teaches
		answers.put(GROUPS_FOR_TEACHER, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = userByName(p.get("user_name")); // UserApi and ApiClient send it
				JsonArray groups = new JsonArray();
				if (u != null) {
					for (JsonObject c : classesOf(u)) {
						groups.add(classGroup(c));
					}
				}
				JsonObject body = new JsonObject();
				body.add("groups", groups);
				return ok(body);
			}
		});
		// the asker's contacts: the teachers, students and parents of the asker's classes (UserApi's teacher
		// chain sends user_id, ApiClient.fetchFriends for notify 201 user_name)
		answers.put(ALL_USER_PROFILE, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject asker = p.containsKey("user_id") ? userById(p.get("user_id")) : userByName(p.get("user_name"));
				if (asker == null) {
					return refused(200, "1001", "用户不存在");
				}
				List<JsonObject> contacts = new ArrayList<JsonObject>();
				for (JsonObject c : classesOf(asker)) {
					contacts.addAll(teachersOf(c));
					contacts.addAll(studentsOf(c));
					contacts.addAll(parentsOf(c));
				}
				JsonArray all = new JsonArray();
				for (JsonObject u : users()) {
					if (contacts.contains(u)) {
						all.add(friend(u));
					}
				}
				JsonObject body = new JsonObject();
				body.add("users_profile", all);
				return ok(body);
			}
		});

		// UserApi.checkAddressBookUpdate / updateAddressBookFlag (and ApiClient.checkStatus): user_id
		answers.put(ADDRESSBOOK_CHECK, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = userById(p.get("user_id"));
				if (u == null) {
					return refused(200, "1001", "用户不存在");
				}
				String flag = addressBookFlag.get(s(u, "id"));
				JsonObject body = new JsonObject();
				body.addProperty("flag_of_updating", flag == null ? "true" : flag);
				return ok(body);
			}
		});
		answers.put(ADDRESSBOOK_FLAG, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = userById(p.get("user_id"));
				if (u == null) {
					return refused(200, "1001", "用户不存在");
				}
				addressBookFlag.put(s(u, "id"), "false");
				return ok(status("1", "成功"));
			}
		});

		// StudentInfoParser: {"result":n,"rtnArray":[{"student":{…},"studyStage":{…}}]}
		answers.put(STUDENT_DETAIL, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject d = data(p);
				JsonObject parent = userByName(s(d, "parentAccount"));
				List<JsonObject> children = new ArrayList<JsonObject>();
				if (parent != null && STUDENT.equals(s(parent, "user_type"))) {
					children.add(parent);
				} else if (parent != null) {
					for (String c : list(parent, "children")) {
						if (userByName(c) != null) {
							children.add(userByName(c));
						}
					}
				}
				JsonArray rtn = new JsonArray();
				for (JsonObject c : children) {
					JsonObject student = new JsonObject();
					student.addProperty("studentNumber", s(c, "student_number"));
					student.addProperty("studentAccount", s(c, "name"));
					student.addProperty("gradeCode", s(classById(s(c, "class")), "gradeCode"));
					student.addProperty("cardType", s(c, "card_type"));
					CardAnswers.Card card = CardAnswers.now(s(c, "name")); // as changed since the seed
					student.addProperty("patCard", card == null || s(c, "pat_card").isEmpty() ? s(c, "pat_card") : card.cardId);
					student.addProperty("concatNumber", card == null ? s(c, "mobile") : card.mobile);
					student.addProperty("realname", s(c, "real_name"));
					student.addProperty("studentId", s(c, "id"));
					JsonObject stage = new JsonObject();
					stage.addProperty("studyStageCode", "2");
					stage.addProperty("studyStageName", "小学");
					JsonObject entry = new JsonObject();
					entry.add("student", student);
					entry.add("studyStage", stage);
					rtn.add(entry);
				}
				JsonObject body = new JsonObject();
				body.addProperty("result", children.size());
				body.add("rtnArray", rtn);
				return ok(body);
			}
		});

		// UserBuyInfo (Gson) / UserBuyInfoParser: unpaid unless a test set it
		answers.put(BUY_STATE, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject d = data(p);
				JsonObject u = userByName(s(d, "username"));
				String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				boolean paid = u != null && paidUsers.contains(s(u, "name"));
				JsonObject state = new JsonObject();
				state.addProperty("areaId", s(seed.getAsJsonObject("area"), "areaId"));
				state.addProperty("currentDate", today);
				state.addProperty("firstLoginDate", "2024-09-01");
				state.addProperty("freeEndDate", "2024-09-30");
				state.addProperty("endUseDate", paid ? "2099-12-31" : "2024-09-30");
				state.addProperty("freeLeftDays", "0");
				state.addProperty("leftDays", "0");
				state.addProperty("isInFreeTime", "false");
				state.addProperty("isNeedTipBuy", paid ? "false" : "true");
				state.addProperty("isUsefulBuy", paid ? "true" : "false");
				state.addProperty("username", s(u, "name"));
				state.addProperty("usertype", s(u, "user_type"));
				state.addProperty("realname", s(u, "real_name"));
				state.addProperty("studyStageCode", "2");
				JsonArray states = new JsonArray();
				states.add(state);
				JsonObject body = new JsonObject();
				body.addProperty("username", s(u, "name"));
				body.addProperty("usertype", s(u, "user_type"));
				body.addProperty("realname", s(u, "real_name"));
				body.addProperty("areaId", s(seed.getAsJsonObject("area"), "areaId"));
				body.add("buyUsersState", states);
				body.add("studentGrantApps", new JsonArray());
				return ok(body);
			}
		});

		// SchoolClassListParser reads the classes of a user (queryType byUserName)
		answers.put(SCHOOL_CLASSES, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = userByName(p.get("userName")); // SchoolApi.getSchoolClasses
				JsonArray rtn = new JsonArray();
				if (u != null) {
					for (JsonObject c : classesOf(u)) {
						JsonObject ci = new JsonObject();
						ci.addProperty("classId", s(c, "id"));
						ci.addProperty("className", s(c, "name"));
						ci.addProperty("classCode", s(c, "code"));
						ci.addProperty("gradeCode", s(c, "gradeCode"));
						rtn.add(ci);
					}
				}
				JsonObject body = new JsonObject();
				body.addProperty("result", rtn.size());
				body.add("rtnArray", rtn);
				return ok(body);
			}
		});

		// UpdateApi (Gson into UxinVersion): the version record offered, with the addresses of its release notes
		// and its file on the business host; the seed's record is the installed version, so no update is offered
		version = seed.getAsJsonObject("app_version");
		serveVersion(version);
		onReset(new Runnable() {
			public void run() {
				version = seed.getAsJsonObject("app_version");
			}
		});
		answers.put(NEW_VERSION, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject v = version;
				JsonObject body = new JsonObject();
				body.addProperty("version_id", v.get("version_id").getAsInt());
				body.addProperty("version_no", s(v, "version_no"));
				body.addProperty("release_url", versionPath(v, "release"));
				body.addProperty("download_url", versionPath(v, "download"));
				return ok(body);
			}
		});

		// MainActivity's school-account sync: a JSON array (HttpRequester, code 1 on HTTP 2xx)
		answers.put(SCHOOL_ACCOUNTS, new Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonArray list = new JsonArray();
				if (seed.has("school_accounts")) {
					list.addAll(seed.getAsJsonArray("school_accounts"));
				}
				list.addAll(NoticeAnswers.followedBy(NoticeAnswers.schoolNoUserId(p.get("userId"))));
				return ok(list);
			}
		});
	}

	/** The parts of this server for the app's other jobs, each in its own class of this package. */
	private void registerParts() {
		AccountAnswers.register(this);
		ChatAnswers.register(this);
		PushAnswers.register(this);
		NoticeAnswers.register(this);
		HomeworkAnswers.register(this);
		TeachingAnswers.register(this);
		CardAnswers.register(this);
		WatchAnswers.register(this);
	}

	/** CodeMessageParser: {"status":{"code","message"}}. */
	static JsonObject status(String code, String message) {
		JsonObject st = new JsonObject();
		st.addProperty("code", code);
		st.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("status", st);
		return body;
	}

	// ------------------------------------------------------------------ standalone start

	/**
	 * Reads the url_* paths, ApiPaths.VERIFY_AUTH_INFO_PATH and des_key from the project's sources and serves
	 * until stopped. Args: [port] [projectDir]; the port defaults to the one in the url_domain_list resource.
	 */
	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 1 ? args[1] : ".");
		Map<String, String> strings = new HashMap<String, String>();
		File values = new File(dir, "src/main/res/values");
		File[] files = values.listFiles();
		if (files != null) {
			Pattern p = Pattern.compile("<string\\s+name=\"([^\"]+)\"[^>]*>([^<]*)</string>");
			for (File f : files) {
				if (f.getName().endsWith(".xml")) {
					Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
					while (m.find()) {
						strings.put(m.group(1), m.group(2).trim());
					}
				}
			}
		}
		File apiPaths = new File(dir, "src/main/java/com/ralnodor/hdketang/account/ApiPaths.java");
		if (apiPaths.exists()) {
			Matcher m = Pattern.compile("String\\s+" + SSO_VERIFY + "\\s*=\\s*\"([^\"]*)\"")
					.matcher(new String(Files.readAllBytes(apiPaths.toPath()), StandardCharsets.UTF_8));
			if (m.find()) {
				strings.put(SSO_VERIFY, m.group(1));
			}
		}
		Map<String, String> paths = new HashMap<String, String>();
		for (String name : strings.keySet()) {
			if (NAMES.contains(name) || name.startsWith("url_")) {
				paths.put(name, strings.get(name));
			}
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : portOf(strings.get(DOMAIN_LIST), 8080);
		SchoolServer s = new SchoolServer(paths, strings.get("des_key"), seedFile(dir)).start(port);
		log("domain list at " + s.urlOf(DOMAIN_LIST));
	}

	/** The port of an address like http://127.0.0.1:8080/x (fallback when it has none). */
	public static int portOf(String url, int fallback) {
		if (url == null) {
			return fallback;
		}
		Matcher m = Pattern.compile("^[a-zA-Z]+://[^/:]+:(\\d+)").matcher(url.trim());
		return m.find() ? Integer.parseInt(m.group(1)) : fallback;
	}
}
