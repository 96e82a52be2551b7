/*
 * Stand-in for com.amap.api.maps.model.BitmapDescriptor (AMap 3D map SDK). The map SDK needs its native
 * renderer, which cannot load here, so the app builds against this plain stand-in (only the AMap
 * location jar is a real dependency).
 */
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** An icon for markers, given by a drawable resource and drawn when the map is drawn. */
public final class BitmapDescriptor {

	private final int resourceId;
	private Bitmap bitmap;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}

	/** The icon as a bitmap (decoded once); null when the resource cannot be drawn. */
	public Bitmap getBitmap(Context context) {
		if (bitmap == null && context != null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
			if (bitmap == null) {
				try {
					Drawable drawable = context.getResources().getDrawable(resourceId, context.getTheme());
					int w = Math.max(1, drawable.getIntrinsicWidth());
					int h = Math.max(1, drawable.getIntrinsicHeight());
					bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					drawable.setBounds(0, 0, w, h);
					drawable.draw(new Canvas(bitmap));
				} catch (RuntimeException e) {
					bitmap = null;
				}
			}
		}
		return bitmap;
	}
}
