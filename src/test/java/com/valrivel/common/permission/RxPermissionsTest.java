package com.valrivel.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rx.functions.Action1;

/** request(...) emits true only when every permission ends up granted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RxPermissionsTest {

	private static final String[] CAMERA = { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE };

	private static List<Boolean> collect(RxPermissions permissions) {
		final List<Boolean> results = new ArrayList<Boolean>();
		permissions.request(CAMERA).subscribe(new Action1<Boolean>() {
			@Override
			public void call(Boolean granted) {
				results.add(granted);
			}
		});
		return results;
	}

	@Test
	public void grantedPermissionsEmitTrueWithoutAsking() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(CAMERA);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		assertEquals(Collections.singletonList(Boolean.TRUE), collect(RxPermissions.getInstance(activity)));
		assertTrue(RxPermissions.getInstance(activity).hasPermission_(Manifest.permission.CAMERA));
	}

	@Test
	public void refusedAnswerOfTheDialogEmitsFalse() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		List<Boolean> results = collect(RxPermissions.getInstance(activity));
		// nothing is decided until the user answers the system dialog
		assertTrue(results.isEmpty());
		RxPermissions.PermissionFragment fragment = (RxPermissions.PermissionFragment) activity.getFragmentManager()
				.findFragmentByTag(RxPermissions.FRAGMENT_TAG);
		assertNotNull(fragment);
		// only the missing permission is asked for; the request code is the first one handed out
		fragment.onRequestPermissionsResult(42, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_DENIED });

		assertEquals(Collections.singletonList(Boolean.FALSE), results);
	}

	@Test
	public void missingPermissionWithoutScreenEmitsFalse() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).denyPermissions(CAMERA);

		assertEquals(Collections.singletonList(Boolean.FALSE), collect(RxPermissions.getInstance(app)));
	}
}
