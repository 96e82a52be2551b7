package com.valrivel.common.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A background task in the manner of AsyncTask: onPreExecute runs at once on the calling thread,
 * doInBackground on a worker, onPostExecute with its result on the main thread. All tasks share
 * one worker thread, so they run one after another in the order they were executed.
 */
public abstract class FixedAsyncTask<Params, Progress, Result> {

	private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "FixedAsyncTask");
			thread.setDaemon(true);
			return thread;
		}
	});

	private static Handler mainHandler;

	private static synchronized Handler mainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	/**
	 * Runs onPreExecute, then queues doInBackground behind the tasks executed before.
	 */
	@SafeVarargs
	public final void execute(final Params... params) {
		onPreExecute();
		SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				final Result result = doInBackground(params);
				mainHandler().post(new Runnable() {
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}
}
