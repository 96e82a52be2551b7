package com.valrivel.common;

import android.app.Application;
import android.content.Context;

/**
 * Base application of the app: keeps the application context so that code without a Context of
 * its own (DAOs, request helpers, parsers) can reach resources, preferences and the databases.
 */
public class BaseApp extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	/**
	 * The application context, set in onCreate; null before the application has been created.
	 */
	public static Context getContext() {
		return context;
	}
}
