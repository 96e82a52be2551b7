/*
 * Stand-in for com.amap.api.maps.CameraUpdateFactory (AMap 3D map SDK). The map SDK needs its native renderer,
 * which cannot load here, so the app builds against this plain stand-in (only the AMap location
 * jar is a real dependency).
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Moves the centre to the point, keeping the zoom. */
	public static CameraUpdate changeLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null);
	}

	/** Sets the zoom level, keeping the centre. */
	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}
}
