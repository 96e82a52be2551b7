package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.ServiceManager;
import android.telephony.SmsManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.telephony.ISms;
import com.google.common.base.Defaults;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.ralnodor.hdketang.standin.WatchAnswers;
import com.valrivel.register.entity.School;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Steps of the registration screens that both registrations press through. */
final class Registering {

	/** The stand-in's path of a card or contact-number change (LbsHttpClient.replaceCard). */
	static final String CHANGE = "/registe/changeStudentInfo";

	private Registering() {
	}

	/** From the launcher's sign-in screen: 注册, then the registration kind (a view of ChoseBusinessActivity). */
	static void open(AppRunner app, String kind) throws Exception {
		app.launch();
		app.next(15000);
		app.settle(1000);
		app.press("register");
		assertNotNull(app.next(15000));
		app.press(kind);
		assertNotNull(app.next(15000));
	}

	/** On Register1Activity: the edu card, its password and the mobile (and a teacher's name), then the mobile's SMS code. */
	static void enterCardAndCode(AppRunner app, String card, String name, String mobile, String password) throws Exception {
		app.type("jiaoyuka", card);
		if (name != null) {
			app.type("name", name);
		}
		app.type("mobile", mobile);
		app.type("passwrod", password);
		app.press("register");
		assertTrue("no code screen: " + app.lastToast(), app.next(5000) instanceof Register2Activity);
		assertNotNull("the server did not read the encrypted mobile", WatchAnswers.verifyCode(mobile));
		app.type("validcode", WatchAnswers.verifyCode(mobile));
		app.press("register");
	}

	/** A teacher's new registration after the code: the area, 小学, the seed's school and a subject. */
	static void teacherChooses(AppRunner app) throws Exception {
		assertTrue("new card did not open a new registration", app.next(5000) instanceof SelectCityActivity);
		app.settle(1500);
		((ListView) app.view("lv_child")).performItemClick(null, 0, 0);
		app.press("btn_right");
		assertTrue("no stage choice: " + app.lastToast(), app.next(15000) instanceof ChoseStageActivity);
		((android.widget.GridView) app.view("gridViewMember")).performItemClick(null, 0, 0); // 小学
		app.press("btn_right");
		assertTrue(app.next(15000) instanceof SelectSchoolActivity);
		pickSchool(app);
		assertTrue(app.isOn(ChoseSubjectActivity.class.getName()));
		((android.widget.GridView) app.view("gridViewMember")).performItemClick(null, 0, 0);
		app.press("btn_right");
		assertTrue("not registered: " + app.lastToast(), app.next(5000) instanceof RegisterSuccessActivity);
	}

	/** On InputStudentMobileActivity: the card's mobile, then the scan of the card's QR code (its SN). */
	static void scanCard(AppRunner app, String cardMobile, String sn) throws Exception {
		toScan(app, cardMobile, false);
		showQr(app, sn);
		assertTrue("card not taken: " + app.lastToast(), app.next(15000) instanceof Register1Activity);
	}

	/**
	 * On InputStudentMobileActivity: the card's (watch's) mobile and 下一步, on a phone with an SMS service whose
	 * radio reports an SMS the app sends to the card as sent (with failOnce, the first as failed, and 下一步 again);
	 * ends on the scan screen.
	 */
	static void toScan(AppRunner app, String cardMobile, boolean failOnce) throws Exception {
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] {ISms.class}, (proxy, m, args) -> m.getName().equals("asBinder")
						? ServiceManager.getService("isms") : Defaults.defaultValue(m.getReturnType())));
		app.type("dianzixueshengzhengmobile", cardMobile);
		if (failOnce) {
			app.press("next");
			shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
			app.settle(300);
			assertEquals(app.string("send_shortmessage_error"), app.lastToast());
		}
		app.press("next");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		if (sms != null) {
			assertEquals(cardMobile, sms.getDestinationAddress());
			sms.getSentIntent().send(Activity.RESULT_OK);
		}
		assertTrue("not on the scan screen: " + app.lastToast(), app.next(3000) instanceof ScanActivity);
		if (failOnce) {
			assertNull("a second scan screen for one SMS", app.next(500));
		}
	}

	/** On ScanActivity: the QR code of a number that is no card is refused, and no 正在验证… stays over the scanner. */
	static void showRefusedQr(AppRunner app) throws Exception {
		showQr(app, "12345");
		app.settle(1000);
		assertEquals("无效的卡号", app.lastToast());
		assertFalse("正在验证… left over the scanner", ShadowDialog.getLatestDialog().isShowing());
	}

	/** The n-th card replacement (换卡) the server was asked for, once it has come (15 s at most), or null. */
	static SchoolServer.Posted changeAsked(AppRunner app, int n) throws Exception {
		for (int i = 0; i < 150 && AppRunner.server().posted(CHANGE).size() < n; i++) {
			app.settle(100);
		}
		List<SchoolServer.Posted> asked = AppRunner.server().posted(CHANGE);
		return asked.size() < n ? null : asked.get(n - 1);
	}

	/** On ScanActivity after 换卡成功: the result dialog's button, which opens the new card's map. */
	static Activity openNewMap(AppRunner app) throws Exception {
		ShadowDialog.getLatestDialog().findViewById(app.current().getResources()
				.getIdentifier("lijidenglu", "id", AppRunner.PKG)).performClick();
		return app.next(15000);
	}

	/** No progress dialog (正在验证…) shows. */
	static void assertNoProgress(String when) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse("正在验证… left " + when, d instanceof ProgressDialog && d.isShowing());
		}
	}

	/**
	 * On ScanActivity: its preview surface is made, and the camera's one-shot preview gives each frame the app
	 * asks for: one without a code, then one with the QR code of text.
	 */
	static void showQr(AppRunner app, String text) throws Exception {
		ScanActivity scan = (ScanActivity) app.current();
		FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(io.vov.vitamio.R.id.surface_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			c.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(scan.getCameraManager(), "camera");
		Point size = ReflectionHelpers.getField(scan.getCameraManager(), "previewResolution");
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.y, size.y);
		for (BitMatrix code : new BitMatrix[] {new BitMatrix(1), qr}) {
			byte[] frame = new byte[size.x * size.y * 3 / 2];
			for (int i = 0; i < size.x * size.y; i++) {
				int x = i % size.x - (size.x - code.getWidth()) / 2, y = i / size.x - (size.y - code.getHeight()) / 2;
				frame[i] = (byte) (x >= 0 && y >= 0 && x < code.getWidth() && y < code.getHeight() && code.get(x, y) ? 20 : 235);
			}
			for (int i = 0; i < 50 && ReflectionHelpers.getField(shadowOf(camera), "previewCallback") == null; i++) {
				app.settle(100);
			}
			shadowOf(camera).invokePreviewCallback(frame);
			camera.setOneShotPreviewCallback(null);
		}
	}

	/** A student's new registration after the code: the area, the seed's school, its first class, the name. */
	static void studentChooses(AppRunner app, String name) throws Exception {
		assertTrue("new card did not open a new registration", app.next(5000) instanceof SelectCityActivity);
		app.settle(1500);
		((ListView) app.view("lv_child")).performItemClick(null, 0, 0);
		app.press("btn_right");
		assertTrue(app.next(15000) instanceof SelectSchoolActivity);
		pickSchool(app);
		assertTrue(app.isOn(SelectClassActivity.class.getName()));
		app.settle(1500);
		((ListView) app.view("lv_child")).performItemClick(null, 0, 0);
		app.press("btn_right");
		assertTrue("no class taken: " + app.lastToast(), app.next(15000) instanceof InputParentMobileActivity);
		app.type("name", name);
		app.press("next");
		app.settle(1500);
	}

	/** On SelectSchoolActivity: taps the seed's school on the first stage's page and presses 下一步. */
	static void pickSchool(AppRunner app) throws Exception {
		app.settle(2000);
		ListView schools = listOf(app.current().getWindow().getDecorView(), School.class);
		assertNotNull("no school listed", schools);
		schools.performItemClick(null, 0, 0);
		app.press("btn_right");
		assertNotNull("no screen after the school: " + app.lastToast(), app.next(15000));
	}

	/** The shown list whose items are of the given type. */
	static ListView listOf(View v, Class<?> itemType) {
		if (v instanceof ListView && v.isShown()) {
			ListView l = (ListView) v;
			if (l.getAdapter() != null && l.getAdapter().getCount() > 0 && itemType.isInstance(l.getAdapter().getItem(0))) {
				return l;
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = listOf(((ViewGroup) v).getChildAt(i), itemType);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
