/*
 * Stand-in for com.amap.api.maps.CameraUpdate (AMap 3D map SDK). The map SDK needs its native renderer,
 * which cannot load here, so the app builds against this plain stand-in (only the AMap location
 * jar is a real dependency).
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

/** A change of the camera: a new centre and/or a new zoom level. */
public final class CameraUpdate {

	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
