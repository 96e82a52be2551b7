package com.valrivel.common;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Base application of the app: keeps the application context so that code without a Context of
 * its own (DAOs, request helpers, parsers) can reach resources, preferences and the databases, and
 * sets up the image loader that the lists and screens show pictures with.
 */
public class BaseApp extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		}
	}

	/**
	 * The application context, set in onCreate; null before the application has been created.
	 */
	public static Context getContext() {
		return context;
	}
}
