package com.ralnodor.hdketang;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * The device's media store, as far as the camera's start asks it (MediaStore.scanFile of the file to write) and
 * the photo is added to the gallery; as the device's, it refuses _data from an app that targets Android 10 or
 * later.
 */
public class DeviceMediaStore extends ContentProvider {
	public static String scanned;

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		scanned = arg;
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (values.containsKey(MediaStore.MediaColumns.DATA) && getContext().getApplicationInfo().targetSdkVersion >= 29) {
			throw new IllegalArgumentException("Mutation of _data is not allowed.");
		}
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
