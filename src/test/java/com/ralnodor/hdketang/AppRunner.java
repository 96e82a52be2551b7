package com.ralnodor.hdketang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnodor.hdketang.standin.SchoolServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the app under Robolectric the way a user does, against the school server stand-in: starts the
 * stand-in with the paths and des_key of the app's own resources, opens the launcher activity of the
 * manifest, follows each activity the app starts, types into fields and presses buttons, and prints every
 * screen it shows (the activity class and its visible texts, plus toasts and progress messages).
 */
public class AppRunner {

	public static final String PKG = "com.ralnodor.hdketang";
	public static final String LAUNCHER = PKG + ".activity.LauncherActivity";
	public static final String SIGN_IN = PKG + ".activity.SignInActivity";
	public static final String MAIN = PKG + ".activity.MainActivity";
	public static final String GUIDE = PKG + ".activity.NavigateActivity";

	/** A seed account (school-seed.json): a parent with one child and one account on its mobile. */
	public static final String SEED_ACCOUNT = "p_li";
	public static final String SEED_PASSWORD = "123456";

	private static SchoolServer server;

	private final Application app;
	private final boolean print;
	private ActivityController<? extends Activity> controller;
	/** The activities opened on this phone, which the system destroys once the app has finished them (logout). */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();
	private Activity current;
	private String lastToast;

	public AppRunner(boolean print) {
		this.app = RuntimeEnvironment.getApplication();
		this.print = print;
		try {
			freshInstall();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		synchronized (AppRunner.class) {
			if (server != null) {
				server.reset();
			}
		}
	}

	// ------------------------------------------------------------------ the stand-in server

	/**
	 * The stand-in server of this JVM, started on the first call on the port of the app's domain-list
	 * address (resource {@link SchoolServer#DOMAIN_LIST}); its paths come from the app's resources.
	 */
	public static synchronized SchoolServer server() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		if (server == null) {
			Map<String, String> paths = new LinkedHashMap<String, String>();
			List<String> names = new ArrayList<String>(SchoolServer.NAMES);
			for (Field f : Class.forName(PKG + ".R$string").getFields()) {
				if (f.getName().startsWith("url_")) {
					names.add(f.getName());
				}
			}
			for (String name : names) {
				String value = appString(ctx, name);
				if (value == null) {
					value = apiPathConstant(name);
				}
				if (value != null) {
					paths.put(name, value);
				}
			}
			String entry = appString(ctx, SchoolServer.DOMAIN_LIST);
			if (entry == null) {
				throw new IllegalStateException("no string resource " + SchoolServer.DOMAIN_LIST
						+ " (the app's domain-list address, e.g. http://127.0.0.1:8080/...)");
			}
			String desKey = appString(ctx, "des_key");
			File seed = SchoolServer.seedFile(new File(System.getProperty("user.dir")));
			server = new SchoolServer(paths, desKey, seed).start(SchoolServer.portOf(entry, 80));
		}
		return server;
	}

	/** A string resource of the app by name, or null when the app has none of that name. */
	public static String appString(Context ctx, String name) {
		int id = ctx.getResources().getIdentifier(name, "string", PKG);
		return id == 0 ? null : ctx.getString(id);
	}

	/** A path constant of the app's account.ApiPaths (e.g. VERIFY_AUTH_INFO_PATH), or null. */
	private static String apiPathConstant(String name) {
		try {
			Field f = Class.forName(PKG + ".account.ApiPaths").getField(name);
			return (String) f.get(null);
		} catch (Exception e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ driving the app

	/** Opens the activity of the manifest's MAIN/LAUNCHER intent, as the launcher does. */
	public Activity launch() throws Exception {
		server();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (intent == null) {
			throw new IllegalStateException("the manifest has no MAIN/LAUNCHER activity");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return open(intent);
	}

	/** The activity on screen. */
	public Activity current() {
		return current;
	}

	/** Whether the activity on screen is the named class. */
	public boolean isOn(String className) {
		return current != null && current.getClass().getName().equals(className);
	}

	/**
	 * Lets time pass (the main looper's clock and real time, for the network threads) until the app starts
	 * another activity, then opens it; returns it, or null when none started within timeoutMs.
	 */
	public Activity next(long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			noteToast();
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null && started.getComponent() != null) {
				return open(started);
			}
			Thread.sleep(20);
		}
		return null;
	}

	/** Lets the app work for a while (network answers, timers) without expecting a new activity. */
	public void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			noteToast();
			Thread.sleep(20);
		}
	}

	/**
	 * Lets the app work until it is done with the server: no new request for a second (ten seconds at most), as a
	 * user waits for a screen to finish loading before pressing on it.
	 */
	public void awaitQuiet() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		int seen = -1;
		long quietSince = 0;
		while (System.currentTimeMillis() < end) {
			int n = server().posted().size();
			if (n != seen) {
				seen = n;
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= 1000) {
				return;
			}
			settle(100);
		}
	}

	/** Types text into the field with the given id name of the activity on screen. */
	public void type(String idName, String text) {
		EditText field = (EditText) view(idName);
		field.requestFocus();
		field.setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the view with the given id name of the activity on screen. */
	public void press(String idName) {
		View v = view(idName);
		if (!v.performClick()) {
			throw new IllegalStateException(idName + " has no click listener");
		}
		shadowOf(Looper.getMainLooper()).idle();
		noteToast();
	}

	/** A view of the activity on screen by its id name (R.id.*). */
	public View view(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", PKG);
		View v = id == 0 ? null : current.findViewById(id);
		if (v == null) {
			throw new IllegalStateException("no view " + idName + " on " + current.getClass().getSimpleName());
		}
		return v;
	}

	/** The text of the latest toast the app showed, or null. */
	public String lastToast() {
		noteToast();
		return lastToast;
	}

	/** The app's own string resource by name. */
	public String string(String name) {
		return appString(app, name);
	}

	/** Calls a static method of an app class (for state the app keeps, e.g. PrefUtil flags). */
	public static Object callStatic(String className, String method, Class<?>[] types, Object... args)
			throws Exception {
		Method m = Class.forName(className).getMethod(method, types);
		return m.invoke(null, args);
	}

	/** Signs in on the sign-in screen: types account and password and presses the sign-in button. */
	public void signIn(String account, String password) {
		type("uname", account);
		type("pword", password);
		if (print) {
			System.out.println("  > typed account \"" + account + "\" and a password, pressed sign-in");
		}
		press("submit");
	}

	/** Pages the first-run guide (NavigateActivity) to its last page and presses its enter button. */
	public void finishGuide() throws Exception {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) view("view_pager");
		int last = pager.getAdapter().getCount() - 1;
		for (int i = 1; i <= last; i++) {
			pager.setCurrentItem(i, false);
			settle(100);
			printScreen();
		}
		int enterId = app.getResources().getIdentifier("btn_enter_now", "id", PKG);
		View enter = null;
		for (View v : current.getWindow().getDecorView().getTouchables()) {
			if (v.getId() == enterId && v.isShown()) {
				enter = v;
			}
		}
		if (enter == null) {
			throw new IllegalStateException("no shown enter button on the guide's last page");
		}
		if (print) {
			System.out.println("  > pressed the guide's enter button");
		}
		enter.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Launches the app (unless its sign-in screen is on, as after a logout) and signs in on its sign-in screen
	 * (through the first-run guide when it shows), ending on the main tabs, as a user does before any other job.
	 */
	public Activity signedInOnMain(String account, String password) throws Exception {
		server();
		if (!isOn(SIGN_IN)) {
			launch();
			next(15000);
			settle(1000);
		}
		signIn(account, password);
		if (next(20000) == null) {
			throw new IllegalStateException("sign-in of " + account + " failed: " + lastToast());
		}
		if (isOn(GUIDE)) {
			finishGuide();
			next(15000);
		}
		if (!isOn(MAIN)) {
			throw new IllegalStateException("signed in, but on " + current.getClass().getName());
		}
		return current;
	}

	/** Logs out as a user does (我 → 设置 → 退出, confirmed), ending on the sign-in screen the app returns to. */
	public void logout() throws Exception {
		start(intentFor(".activity.SettingActivity"));
		press("settings_layout");
		next(15000);
		press("logout_layout");
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle(300);
		if (next(15000) == null || !isOn(LAUNCHER) || next(15000) == null || !isOn(SIGN_IN)) {
			throw new IllegalStateException("logged out, but on " + current.getClass().getName());
		}
		// the system destroys the screens the app finished (ActivityRegistry.finishAll) and the push service it stopped
		for (ActivityController<? extends Activity> c : opened) {
			if (c.get().isFinishing() && !c.get().isDestroyed()) {
				c.destroy();
			}
		}
		stoppedPushServices();
	}

	/** Opens an activity of the app with the given intent, as another screen of the app starts it. */
	public Activity start(Intent intent) throws Exception {
		if (intent.getComponent() == null) {
			throw new IllegalArgumentException("no component in " + intent);
		}
		return open(intent);
	}

	/** An intent for an app activity by its class name (relative names start after the package, e.g. ".activity.X"). */
	public Intent intentFor(String className) {
		return new Intent().setClassName(app, className.startsWith(".") ? PKG + className : className);
	}

	/**
	 * Runs the push services the app has started (MsgPushService, then the WorkIntentService that connects the
	 * WebSocket), as the system does, until the stand-in's push channel has the user logged in; then sends it
	 * the push message (SchoolServer.push).
	 */
	public void pushWhenLoggedIn(String userName, String json) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (server().push(userName, json) == 0) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException(userName + " did not log in on the push channel");
			}
			runPushServices();
		}
	}

	/**
	 * Runs the push services the app has started, as the system does, so that the phone logs in on the server's
	 * push channel and takes in what the server pushes it, until done holds (15 s at most).
	 */
	public void awaitPushed(java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call() && System.currentTimeMillis() < end) {
			runPushServices();
		}
		if (!done.call()) {
			throw new AssertionError("nothing pushed");
		}
	}

	/** Destroys a MsgPushService the app stopped (a logout), as the system does: its onDestroy closes its connection. */
	private void stoppedPushServices() {
		Intent i;
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(PKG + ".service.MsgPushService")
					&& pushService != null) {
				pushService.destroy();
				pushService = null;
			}
		}
	}

	private void runPushServices() throws Exception {
		stoppedPushServices();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
			if (cls.equals(PKG + ".service.MsgPushService") && pushService != null) {
				// a screen's restart of the running service (PushMessageHandler.restartServiceIfLoggedIn): the
				// system only hands it the start; a new onCreate would drop the connection and what it was reading
				pushService.withIntent(i).startCommand(0, 1);
			} else if (cls.equals(PKG + ".service.MsgPushService") || cls.equals(PKG + ".service.WorkIntentService")) {
				org.robolectric.android.controller.ServiceController<? extends android.app.Service> s = Robolectric
						.buildService(Class.forName(cls).asSubclass(android.app.Service.class), i).create();
				s.startCommand(0, 1);
				pushService = cls.endsWith(".MsgPushService") ? s : pushService;
			}
		}
		settle(200);
	}

	/** The phone's running MsgPushService, once the system has created it, until it is stopped. */
	private org.robolectric.android.controller.ServiceController<? extends android.app.Service> pushService;

	/** Posts a form to the stand-in as another user's phone would (e.g. a message that user sends); returns the answer. */
	public static String postForm(String url, String form) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		java.io.OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String(in.readAllBytes(), "UTF-8");
	}

	/** Fetches a page from the stand-in as the phone's web view loads it; fails unless it answers 200. */
	public static String fetch(String url) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		if (c.getResponseCode() != 200) {
			throw new AssertionError(c.getResponseCode() + " for " + url);
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/**
	 * Lets the app work until the stand-in server has received a request for the named path (resource name,
	 * or the path of an answerPath constant), at most timeoutMs; returns the last such request, or null.
	 */
	public SchoolServer.Posted awaitPosted(String name, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			List<SchoolServer.Posted> got = server().posted(name);
			if (!got.isEmpty()) {
				settle(200);
				return got.get(got.size() - 1);
			}
			if (System.currentTimeMillis() > end) {
				return null;
			}
			settle(50);
		}
	}

	/**
	 * Picks recipients in the contact picker the activity on screen just started for a result
	 * (GroupTreeActivity), as a user does: ticks the check box of each row shown with one of the given names
	 * (a group, or a person of a group, whose groups are opened to find it), presses 确定 and hands the
	 * picker's result back to the activity, which is on screen again.
	 */
	public void pickRecipients(String... names) throws Exception {
		Intent picker = shadowOf(app).getNextStartedActivity();
		if (picker == null || !picker.getComponent().getClassName().endsWith(".GroupTreeActivity")) {
			throw new IllegalStateException("no contact picker started: " + picker);
		}
		ActivityController<? extends Activity> caller = controller;
		controller = Robolectric.buildActivity(Class.forName(picker.getComponent().getClassName())
				.asSubclass(Activity.class), picker).setup();
		current = controller.get();
		shadowOf(current).setCallingActivity(caller.get().getComponentName());
		android.widget.ListView list = ((android.app.ListActivity) current).getListView();
		long end = System.currentTimeMillis() + 10000;
		while (list.getAdapter() == null || list.getAdapter().getCount() <= list.getHeaderViewsCount()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the contact picker showed no contacts");
			}
			settle(100);
		}
		printScreen();
		int textId = app.getResources().getIdentifier("tvText", "id", PKG);
		int checkId = app.getResources().getIdentifier("chbSelect", "id", PKG);
		java.util.Set<Object> opened = new java.util.HashSet<Object>();
		for (String name : names) {
			while (true) {
				android.widget.ListAdapter rows = list.getAdapter();
				View found = null;
				int closedGroup = -1;
				List<String> shown = new ArrayList<String>();
				for (int i = list.getHeaderViewsCount(); i < rows.getCount() && found == null; i++) {
					View row = rows.getView(i, null, list);
					shown.add(((TextView) row.findViewById(textId)).getText().toString());
					if (name.equals(((TextView) row.findViewById(textId)).getText().toString())) {
						found = row;
					} else if (closedGroup < 0 && isClosedGroup(rows.getItem(i)) && !opened.contains(rows.getItem(i))) {
						closedGroup = i;
					}
				}
				if (found != null) {
					found.findViewById(checkId).performClick();
					break;
				}
				if (closedGroup < 0) {
					throw new IllegalStateException("no contact " + name + " in the picker: " + shown);
				}
				opened.add(rows.getItem(closedGroup));
				list.performItemClick(rows.getView(closedGroup, null, list), closedGroup, rows.getItemId(closedGroup));
				shadowOf(Looper.getMainLooper()).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (print) {
			System.out.println("  > ticked " + java.util.Arrays.toString(names) + ", pressed 确定");
		}
		press("btn_right2");
		Activity pickerActivity = current;
		if (!pickerActivity.isFinishing()) {
			throw new IllegalStateException("the picker did not return: " + lastToast());
		}
		controller.pause().stop().destroy();
		controller = caller;
		current = caller.get();
		shadowOf(current).receiveResult(picker, shadowOf(pickerActivity).getResultCode(),
				shadowOf(pickerActivity).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		printScreen();
	}

	/** Whether a row of the contact tree is a group whose members are not shown. */
	private static boolean isClosedGroup(Object node) throws Exception {
		Object leaf = node.getClass().getMethod("isLeaf").invoke(node);
		Object expanded = node.getClass().getMethod("isExpanded").invoke(node);
		return !Boolean.TRUE.equals(leaf) && !Boolean.TRUE.equals(expanded);
	}

	/**
	 * Turns this phone into another one with the app newly installed (its databases, preferences, files and
	 * in-memory state gone, its push connection closed), while the server keeps what was posted: a second user
	 * then signs in on it, as on a phone of its own, to receive what the first one sent.
	 */
	public void freshPhone() throws Exception {
		close();
		Class<?> sockets = Class.forName(PKG + ".service.socket.SocketConnectManager");
		Object manager = sockets.getMethod("getInstance").invoke(null);
		sockets.getMethod("closeSocket", Context.class).invoke(manager, app);
		// the user store's provider keeps its database open: closed, it opens the new, empty one
		android.content.ContentProviderClient users = app.getContentResolver()
				.acquireContentProviderClient(PKG + ".db");
		Field helper = users.getLocalContentProvider().getClass().getDeclaredField("dbHelper");
		helper.setAccessible(true);
		((android.database.sqlite.SQLiteOpenHelper) helper.get(users.getLocalContentProvider())).close();
		users.close();
		for (String name : app.databaseList()) {
			app.deleteDatabase(name);
		}
		File prefs = new File(app.getApplicationInfo().dataDir, "shared_prefs");
		String[] prefFiles = prefs.list();
		for (String f : prefFiles == null ? new String[0] : prefFiles) {
			app.deleteSharedPreferences(f.replaceFirst("\\.xml$", ""));
		}
		for (File dir : new File[] { app.getFilesDir(), app.getCacheDir() }) {
			deleteTree(dir);
		}
		((Map<?, ?>) app.getClass().getMethod("getCache").invoke(app)).clear();
		for (String[] cf : PHONE_SINGLETONS) {
			Field f = Class.forName(cf[0]).getDeclaredField(cf[1]);
			f.setAccessible(true);
			Object made = null;
			if (cf[2] != null) {
				java.lang.reflect.Constructor<?> c = f.getType().getDeclaredConstructor();
				c.setAccessible(true);
				made = c.newInstance();
			}
			f.set(null, made);
		}
		freshInstall();
		pushService = null;
		opened.clear();
		shadowOf(app).clearNextStartedActivities();
		while (shadowOf(app).getNextStartedService() != null) {
			// the services the first phone asked for are not this phone's
		}
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		for (File c : children == null ? new File[0] : children) {
			deleteTree(c);
			c.delete();
		}
	}

	/** The app's per-process state of its push channel and its user caches, made anew on another phone. */
	private static final String[][] PHONE_SINGLETONS = {
			{ PKG + ".service.socket.SocketConnectManager", "instance", "new" },
			{ PKG + ".service.socket.PushMessageHandler", "instance", null },
			{ PKG + ".service.socket.HeartbeatManager", "instance", null },
			{ PKG + ".service.socket.RtcAlarmManager", "instance", null },
			{ PKG + ".database.ContactTreeManager", "instance", "new" },
			{ "com.valrivel.lbs.core.db.LbsDataManager", "instance", null },
			{ "com.valrivel.lbs.core.db.LbsDbHelper", "instance", null },
	};

	/**
	 * Closes the activity on screen and the app's requests, once the app's threads have done their work with
	 * the server (no new request for half a second, five seconds at most): a thread still under way would
	 * otherwise write into the next test's application.
	 */
	public void close() {
		awaitQuietServer();
		if (controller != null) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException ignore) {
			}
			controller = null;
			current = null;
		}
		try {
			resetRequestQueue();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void awaitQuietServer() {
		SchoolServer s;
		synchronized (AppRunner.class) {
			s = server;
		}
		if (s == null) {
			return;
		}
		long end = System.currentTimeMillis() + 5000;
		int seen = -1;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			int n = s.posted().size();
			if (n != seen) {
				seen = n;
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= 500) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private Activity open(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> previous = controller;
		controller = Robolectric.buildActivity(cls, intent).setup();
		opened.add(controller);
		current = controller.get();
		if (previous != null) {
			try {
				if (previous.get().isFinishing()) {
					previous.pause().stop().destroy();
				} else {
					previous.pause().stop();
				}
			} catch (RuntimeException e) {
				System.out.println("  (closing " + previous.get().getClass().getSimpleName() + ": " + e + ")");
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		printScreen();
		return current;
	}

	private void noteToast() {
		String t = ShadowToast.getTextOfLatestToast();
		if (t != null && !t.equals(lastToast)) {
			lastToast = t;
			if (print) {
				System.out.println("  toast: " + t);
			}
		}
	}

	/** Prints the activity on screen: its class and the texts of its shown views, and any progress message. */
	public void printScreen() {
		if (!print || current == null) {
			return;
		}
		List<String> texts = new ArrayList<String>();
		collectTexts(current.getWindow().getDecorView(), texts);
		System.out.println("== screen: " + current.getClass().getName());
		System.out.println("   texts: " + texts);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof ProgressDialog && d.isShowing()) {
			System.out.println("   progress: " + shadowOf((ProgressDialog) d).getMessage());
		}
	}

	/** The texts of the shown views of the activity on screen (as {@link #printScreen} prints them), joined. */
	public String screenText() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<String>();
		collectTexts(current.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collectTexts(View v, List<String> into) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			CharSequence t = tv.getText();
			if ((t == null || t.length() == 0) && tv instanceof EditText && tv.getHint() != null) {
				into.add("[" + tv.getHint() + "]");
			} else if (t != null && t.toString().trim().length() > 0) {
				into.add(tv instanceof EditText && (tv.getInputType() & 0x80) != 0 ? "••••" : t.toString().trim());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectTexts(g.getChildAt(i), into);
			}
		}
	}

	/**
	 * Static singletons of the app that hold the application or a database of an earlier test (a test JVM
	 * runs many tests, each with a new application and a new data folder); they are dropped before a test
	 * starts the app, so that each test starts from a fresh install.
	 */
	private static final Object[][] APP_SINGLETONS = {
			{ com.ralnodor.hdketang.database.AppDatabase.class, "instance" },
			{ com.ralnodor.hdketang.database.OrmHelper.class, "instance" },
			{ com.ralnodor.hdketang.database.filedb.db.FileDbHelper.class, "INSTANCE" },
			{ com.ralnodor.hdketang.database.filedb.db.FileDbOperator.class, "INSTANCE" },
			{ com.ralnodor.hdketang.util.ActivityStack.class, "instance" },
			{ com.valrivel.lbs.core.db.LbsDataManager.class, "instance" },
			{ com.valrivel.lbs.core.db.LbsDbHelper.class, "instance" },
			{ com.valrivel.common.utils.DialogUtil.class, "instance" },
			{ com.ralnodor.hdketang.activity.SignInActivity.class, "domains" },
			{ com.ralnodor.hdketang.util.AppConfig.class, "backupHost" },
			{ com.ralnodor.hdketang.util.AppConfig.class, "primaryHost" },
			// its main-thread poster may be left waiting on a message the earlier test's looper dropped
			{ de.greenrobot.event.EventBus.class, "defaultInstance" },
	};

	/** Drops the app's singletons of an earlier test (see {@link #APP_SINGLETONS}) and its request queue. */
	public static void freshInstall() throws Exception {
		for (Object[] cf : APP_SINGLETONS) {
			setStatic((Class<?>) cf[0], (String) cf[1], null);
		}
		resetRequestQueue();
		// BaseApi keeps the application context of its first use; a new test has a new application
		setStatic(com.ralnodor.hdketang.api.BaseApi.class, "context", RuntimeEnvironment.getApplication());
		setStatic(com.ralnodor.hdketang.api.BaseApi.class, "appContext", RuntimeEnvironment.getApplication());
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * The app keeps one Volley queue in a static field (RequestManager); a new test has a new application, so
	 * the queue is made anew for it.
	 */
	private static void resetRequestQueue() throws Exception {
		Field f = com.valrivel.common.http.RequestManager.class.getDeclaredField("requestQueue");
		f.setAccessible(true);
		com.android.volley.RequestQueue queue = (com.android.volley.RequestQueue) f.get(null);
		if (queue != null) {
			// a request still under way is not delivered later into another test's application
			com.valrivel.common.http.RequestManager.cancelAll();
			queue.stop();
			f.set(null, null);
		}
	}
}
