/*
 * Implements ImageLoader with Glide: loads the local file at path into the view, resized to width
 * by height, showing the default drawable while loading and on failure.
 */
package com.valrivel.common.galleryfinal.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

/** Loads photo thumbnails from local files with Glide. */
public class GlideImageLoader implements ImageLoader {

	private static final long serialVersionUID = 1L;

	@Override
	public void displayImage(Context context, String path, ImageView imageView, Drawable defaultDrawable, int width,
			int height) {
		// The result is kept in Glide's memory cache only and is never written to its disk cache.
		Glide.with(context)
				.load(new File(path))
				.placeholder(defaultDrawable)
				.error(defaultDrawable)
				.override(width, height)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.skipMemoryCache(false)
				.into(imageView);
	}
}
