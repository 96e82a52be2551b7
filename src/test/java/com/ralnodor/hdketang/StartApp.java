package com.ralnodor.hdketang;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralnodor.hdketang.standin.SchoolServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs the app on Robolectric against the school server stand-in, from the manifest's
 * launcher through sign-in to the main screen, printing each screen on the way.
 * <pre>
 *   mvn -q test -Dtest=StartApp [-Dapp.account=p_li -Dapp.password=123456]
 * </pre>
 * Its name is outside Surefire's default includes, so a plain "mvn test" does not run it. The account and
 * password are typed into the sign-in screen as a user types them; the default is a seed account of
 * stubs/com/ralnodor/hdketang/standin/school-seed.json.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private AppRunner app;

	@After
	public void close() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void start() throws Exception {
		String account = System.getProperty("app.account", AppRunner.SEED_ACCOUNT);
		String password = System.getProperty("app.password", AppRunner.SEED_PASSWORD);
		SchoolServer server = AppRunner.server();
		System.out.println("school server stand-in: domain list at " + server.urlOf(SchoolServer.DOMAIN_LIST));

		app = new AppRunner(true);
		app.launch();
		// the splash waits a second, then routes
		Activity next = app.next(5000);
		assertNotNull("the launcher opened nothing", next);
		if (app.isOn(AppRunner.SIGN_IN)) {
			app.settle(1500); // the domain list, fetched on opening
			app.printScreen();
			app.signIn(account, password);
			next = app.next(20000);
			assertNotNull("sign-in did not leave the sign-in screen (last toast: " + app.lastToast() + ")", next);
		}
		if (app.isOn(AppRunner.GUIDE)) {
			app.settle(500);
			app.finishGuide();
			next = app.next(5000);
			assertNotNull("the guide opened nothing", next);
		}
		app.settle(2000);
		app.printScreen();
		assertTrue("ended on " + app.current().getClass().getName(), app.isOn(AppRunner.MAIN));
		System.out.println("requests served: " + server.posted().size());
	}
}
