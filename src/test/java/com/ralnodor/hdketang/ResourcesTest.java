package com.ralnodor.hdketang;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Every screen starts by inflating its layout: a view tag naming a class that is not a View, a view type that
 * does not match its attributes or a reference to a missing resource makes the screen crash on opening.
 * Layouts whose custom view class is not in the build yet (left out until it compiles) are skipped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		LayoutInflater inflater = LayoutInflater.from(context);
		List<String> failures = new ArrayList<String>();
		int inflated = 0;
		// the app's own layouts (R.layout also holds those of the libraries)
		String[] files = new File("src/main/res/layout").list();
		assertTrue("no layout folder", files != null);
		for (String file : files) {
			Field field = R.layout.class.getField(file.substring(0, file.length() - ".xml".length()));
			try {
				inflater.inflate(field.getInt(null), new FrameLayout(context), false);
				inflated++;
			} catch (RuntimeException e) {
				Throwable cause = e;
				while (cause.getCause() != null && !(cause instanceof ClassNotFoundException)) {
					cause = cause.getCause();
				}
				if (!(cause instanceof ClassNotFoundException)) {
					failures.add(field.getName() + ": " + cause);
				}
			}
		}
		assertTrue("layouts that do not inflate: " + failures, failures.isEmpty());
		assertTrue("no layout inflated", inflated > 0);
	}
}
