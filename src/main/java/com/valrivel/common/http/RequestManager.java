package com.valrivel.common.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.valrivel.common.BaseApp;

/**
 * Holds the app's single Volley request queue. Requests queued with a Context are tagged with it,
 * so that a screen can cancel its own requests with cancelAll when it goes away.
 */
public class RequestManager {

	private static RequestQueue requestQueue;

	private static synchronized RequestQueue getRequestQueue(Context ctx) {
		if (requestQueue == null) {
			Context appContext = BaseApp.getContext();
			if (appContext == null && ctx != null) {
				appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
			}
			if (appContext == null) {
				throw new IllegalStateException("RequestManager: no context to create the request queue");
			}
			requestQueue = Volley.newRequestQueue(appContext);
		}
		return requestQueue;
	}

	/**
	 * Queues the request, tagged with ctx when it is not null.
	 */
	public static void doRequest(Request<?> request, Context ctx) {
		if (ctx != null) {
			request.setTag(ctx);
		}
		getRequestQueue(ctx).add(request);
	}

	/**
	 * Queues the request without a tag; cancelAll does not reach it.
	 */
	public static void doRequest(Request<?> request) {
		doRequest(request, null);
	}

	/**
	 * Cancels every queued or running request tagged with ctx; their listeners are not called.
	 */
	public static void cancelAll(Context ctx) {
		RequestQueue queue;
		synchronized (RequestManager.class) {
			queue = requestQueue;
		}
		if (queue != null && ctx != null) {
			queue.cancelAll(ctx);
		}
	}

	/**
	 * Cancels every queued or running request, tagged or not (a logout ends the user's requests); their
	 * listeners are not called.
	 */
	public static void cancelAll() {
		RequestQueue queue;
		synchronized (RequestManager.class) {
			queue = requestQueue;
		}
		if (queue != null) {
			queue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
		}
	}
}
