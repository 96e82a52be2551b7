package com.valrivel.common.async;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.valrivel.common.BaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class) // the library alone, without the app's start-up work
public class FixedAsyncTaskTest {

	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private class Task extends FixedAsyncTask<Integer, Void, String> {
		private final String name;

		Task(String name) {
			this.name = name;
		}

		@Override
		protected void onPreExecute() {
			log.add("pre " + name);
		}

		@Override
		protected String doInBackground(Integer... sleepMs) {
			try {
				Thread.sleep(sleepMs[0]);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			log.add("run " + name);
			return name;
		}

		@Override
		protected void onPostExecute(String result) {
			log.add("post " + result + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " off main"));
		}
	}

	@Test
	public void tasksRunOneAfterAnotherInSubmissionOrderAndPostOnMainThread() throws Exception {
		// The first task sleeps longest: on a pool it would finish last.
		new Task("a").execute(150);
		new Task("b").execute(0);
		new Task("c").execute(20);
		long end = System.currentTimeMillis() + 5000;
		while (log.size() < 9 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		assertEquals("[pre a, pre b, pre c]", log.subList(0, 3).toString());
		List<String> rest = new ArrayList<String>(log.subList(3, log.size()));
		assertEquals(Collections.singletonList("run a"), rest.subList(0, 1));
		List<String> runs = new ArrayList<String>();
		List<String> posts = new ArrayList<String>();
		for (String s : rest) {
			(s.startsWith("run") ? runs : posts).add(s);
		}
		assertEquals("[run a, run b, run c]", runs.toString());
		assertEquals("[post a on main, post b on main, post c on main]", posts.toString());
	}
}
