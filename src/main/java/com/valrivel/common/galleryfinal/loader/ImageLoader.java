/*
 * Draws the photo at a local path into an ImageView at a given size; extends Serializable, so
 * every implementation must be serializable too.
 */
package com.valrivel.common.galleryfinal.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.Serializable;

/** Shows the thumbnails of picked photos. */
public interface ImageLoader extends Serializable {

	void displayImage(Context context, String path, ImageView imageView, Drawable defaultDrawable, int width,
			int height);
}
