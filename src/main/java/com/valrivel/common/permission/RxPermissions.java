package com.valrivel.common.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.AsyncSubject;

/**
 * Android runtime permissions as an RxJava {@link Observable}.
 * <p>
 * {@link #request(String...)} emits one Boolean and completes: true when every permission is
 * granted. Permissions already granted are not asked again. The missing ones are asked through a
 * headless fragment added to the activity of the context; the answer comes from the system's
 * permission dialog. A context without an activity cannot show that dialog, so there the answer is
 * the current state (false when any is missing).
 */
public class RxPermissions {

	static final String FRAGMENT_TAG = "com.valrivel.common.permission.RxPermissions";

	private final Context context;

	RxPermissions(Context context) {
		this.context = context;
	}

	/** A permission helper bound to the context (an activity, or any context wrapping one). */
	public static RxPermissions getInstance(Context context) {
		return new RxPermissions(context);
	}

	/** true when the permission is granted now. Before Android 6 permissions are granted at install. */
	public boolean hasPermission_(String permission) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Asks for the permissions; emits true once all are granted, false when any is refused. */
	public Observable<Boolean> request(String... permissions) {
		final List<String> missing = new ArrayList<String>();
		if (permissions != null) {
			for (String permission : permissions) {
				if (!hasPermission_(permission) && !missing.contains(permission)) {
					missing.add(permission);
				}
			}
		}
		if (missing.isEmpty()) {
			return Observable.just(Boolean.TRUE);
		}
		Activity activity = findActivity(context);
		if (activity == null || activity.isFinishing()) {
			return Observable.just(Boolean.FALSE);
		}
		PermissionFragment fragment = attachFragment(activity);
		if (fragment == null) {
			return Observable.just(Boolean.FALSE);
		}
		return fragment.ask(missing.toArray(new String[missing.size()]));
	}

	private static Activity findActivity(Context context) {
		Context current = context;
		while (current != null) {
			if (current instanceof Activity) {
				return (Activity) current;
			}
			if (current instanceof ContextWrapper) {
				Context base = ((ContextWrapper) current).getBaseContext();
				if (base == current) {
					break;
				}
				current = base;
			} else {
				break;
			}
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	private static PermissionFragment attachFragment(Activity activity) {
		FragmentManager manager = activity.getFragmentManager();
		Fragment existing = manager.findFragmentByTag(FRAGMENT_TAG);
		if (existing instanceof PermissionFragment) {
			return (PermissionFragment) existing;
		}
		PermissionFragment fragment = new PermissionFragment();
		try {
			manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
			manager.executePendingTransactions();
		} catch (IllegalStateException e) {
			return null;
		}
		return fragment;
	}

	/**
	 * Headless fragment that asks the system for permissions and passes the answer to the waiting
	 * observers. Each request gets its own request code.
	 */
	@SuppressWarnings("deprecation")
	public static class PermissionFragment extends Fragment {

		private final android.util.SparseArray<AsyncSubject<Boolean>> pending =
				new android.util.SparseArray<AsyncSubject<Boolean>>();
		private int nextCode = 42;

		public PermissionFragment() {
			setRetainInstance(true);
		}

		Observable<Boolean> ask(String[] permissions) {
			final int code = nextCode++ & 0xff;
			AsyncSubject<Boolean> subject = AsyncSubject.create();
			pending.put(code, subject);
			// the dialog answers later on the main thread; an AsyncSubject also hands the answer
			// to observers subscribing after it came
			requestPermissions(permissions, code);
			return subject;
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			AsyncSubject<Boolean> subject = pending.get(requestCode);
			if (subject == null) {
				return;
			}
			pending.remove(requestCode);
			boolean granted = permissions != null && permissions.length > 0
					&& grantResults != null && grantResults.length == permissions.length;
			if (granted) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			subject.onNext(granted);
			subject.onCompleted();
		}
	}
}
