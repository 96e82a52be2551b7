package com.valrivel.common.galleryfinal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.valrivel.common.galleryfinal.model.PhotoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks photos from the device's gallery. The system picker (ACTION_PICK on images, several at a
 * time) is opened from the activity of the configured context; the picked images are handed back
 * as local file paths (content that is not a file is copied into the app's cache) to the callback,
 * at most FunctionConfig.getMutiSelectMaxSize() of them. Leaving the picker without a choice calls
 * nothing.
 */
public class GalleryFinal {

	static final String FRAGMENT_TAG = "com.valrivel.common.galleryfinal.GalleryFinal";

	/** Answer of one opening of the gallery. */
	public interface OnHanlderResultCallback {
		void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList);

		void onHanlderFailure(int requestCode, String errorMsg);
	}

	private static CoreConfig coreConfig;

	private GalleryFinal() {
	}

	public static void init(CoreConfig config) {
		coreConfig = config;
	}

	/** Opens the picker for several photos; the answer goes to callback with requestCode. */
	@SuppressWarnings("deprecation")
	public static void openGalleryMuti(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
		if (coreConfig == null) {
			callback.onHanlderFailure(requestCode, "GalleryFinal is not initialised");
			return;
		}
		FunctionConfig functionConfig = config != null ? config : coreConfig.getFunctionConfig();
		int maxSize = functionConfig != null ? functionConfig.getMutiSelectMaxSize() : 9;
		Activity activity = findActivity(coreConfig.getContext());
		if (activity == null || activity.isFinishing()) {
			callback.onHanlderFailure(requestCode, "no screen to open the gallery from");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSize > 1);
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSize > 1);
		}
		FragmentManager manager = activity.getFragmentManager();
		Fragment existing = manager.findFragmentByTag(FRAGMENT_TAG);
		ResultFragment fragment;
		if (existing instanceof ResultFragment) {
			fragment = (ResultFragment) existing;
		} else {
			fragment = new ResultFragment();
			manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
			manager.executePendingTransactions();
		}
		fragment.requestCode = requestCode;
		fragment.maxSize = maxSize;
		fragment.callback = callback;
		try {
			fragment.startActivityForResult(intent, requestCode & 0xffff);
		} catch (ActivityNotFoundException e) {
			fragment.callback = null;
			callback.onHanlderFailure(requestCode, "no gallery app");
		}
	}

	private static Activity findActivity(Context context) {
		Context current = context;
		while (current instanceof ContextWrapper) {
			if (current instanceof Activity) {
				return (Activity) current;
			}
			Context base = ((ContextWrapper) current).getBaseContext();
			if (base == current) {
				break;
			}
			current = base;
		}
		return null;
	}

	/** The picked images of a picker result as PhotoInfo, at most maxSize. */
	static List<PhotoInfo> readResult(Context context, Intent data, int maxSize) throws IOException {
		List<Uri> uris = new ArrayList<Uri>();
		if (data != null) {
			ClipData clip = data.getClipData();
			if (clip != null) {
				for (int i = 0; i < clip.getItemCount(); i++) {
					if (clip.getItemAt(i).getUri() != null) {
						uris.add(clip.getItemAt(i).getUri());
					}
				}
			}
			if (uris.isEmpty() && data.getData() != null) {
				uris.add(data.getData());
			}
		}
		List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
		for (Uri uri : uris) {
			if (photos.size() >= maxSize) {
				break;
			}
			photos.add(new PhotoInfo(toLocalPath(context, uri)));
		}
		return photos;
	}

	/** A file path for the image: the file itself, the media store's file, or a copy in the cache. */
	private static String toLocalPath(Context context, Uri uri) throws IOException {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		ContentResolver resolver = context.getContentResolver();
		String name = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (dataColumn >= 0) {
					String path = cursor.getString(dataColumn);
					if (path != null && new File(path).canRead()) {
						return path;
					}
				}
				int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (nameColumn >= 0) {
					name = cursor.getString(nameColumn);
				}
			}
		} catch (RuntimeException e) {
			// a provider without these columns: fall back to copying the stream
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		File dir = new File(context.getCacheDir(), "galleryfinal");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		if (name == null || name.length() == 0 || name.contains("/")) {
			name = "photo_" + System.currentTimeMillis() + ".jpg";
		}
		File target = new File(dir, System.nanoTime() + "_" + name);
		InputStream in = resolver.openInputStream(uri);
		if (in == null) {
			throw new IOException("cannot read " + uri);
		}
		OutputStream out;
		try {
			out = new FileOutputStream(target);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		try {
			byte[] buffer = new byte[16 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		return target.getAbsolutePath();
	}

	/** Headless fragment that receives the picker's result for the waiting callback. */
	@SuppressWarnings("deprecation")
	public static class ResultFragment extends Fragment {
		int requestCode;
		int maxSize;
		OnHanlderResultCallback callback;

		public ResultFragment() {
			setRetainInstance(true);
		}

		@Override
		public void onActivityResult(int code, int resultCode, Intent data) {
			OnHanlderResultCallback target = callback;
			if (target == null || code != (requestCode & 0xffff)) {
				return;
			}
			callback = null;
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			try {
				List<PhotoInfo> photos = readResult(getActivity(), data, maxSize);
				if (photos.isEmpty()) {
					target.onHanlderFailure(requestCode, "no photo picked");
				} else {
					target.onHanlderSuccess(requestCode, photos);
				}
			} catch (IOException e) {
				target.onHanlderFailure(requestCode, e.getMessage());
			}
		}
	}
}
