package com.ralnodor.hdketang.activity.cloudfolder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.constant.AppConfig;
import com.ralnodor.hdketang.util.UpnpManager;
import com.valrivel.teachHelper.TeachPc;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * The teaching PC of the teaching-file, photo-sharing and PPT tests: switched on in a fresh folder, the phone on
 * WiFi with its storage mounted, the link fresh.
 */
final class TeachPcRule {

	private TeachPcRule() {
	}

	static TeachPc switchOn() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AppConfig keeps the storage folder of the JVM's first test; on a device both are the same folder
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(AppConfig.externalStorageDir));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		UpnpManager.instance = null;
		File folder = Files.createTempDirectory("teach-pc").toFile();
		return TeachPc.start(folder);
	}

	/** Lets the app work until the condition holds (at most maxMillis); returns whether it held. */
	static boolean until(AppRunner app, BooleanSupplier condition, long maxMillis) throws Exception {
		long end = System.currentTimeMillis() + maxMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			app.settle(100);
		}
		return true;
	}

	/** Lets the app work until it shows the toast (at most maxMillis). */
	static void untilToast(AppRunner app, String toast, long maxMillis) throws Exception {
		until(app, () -> toast.equals(app.lastToast()), maxMillis);
	}

	static void switchOff(TeachPc pc) {
		if (UpnpManager.instance != null) {
			UpnpManager.instance.stopUpnp();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AppConfig keeps the storage folder of the JVM's first test; on a device both are the same folder
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(AppConfig.externalStorageDir));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		UpnpManager.instance = null;
		}
		if (pc != null) {
			pc.stop();
		}
	}
}
