package com.valrivel.register.activity;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralnodor.hdketang.AppRunner;
import com.valrivel.register.entity.School;

/** Steps of the registration screens that both registrations press through. */
final class Registering {

	private Registering() {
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
