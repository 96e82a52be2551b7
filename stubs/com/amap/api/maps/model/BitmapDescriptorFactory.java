/*
 * Stand-in for com.amap.api.maps.model.BitmapDescriptorFactory (AMap 3D map SDK). The map SDK needs its native
 * renderer, which cannot load here, so the app builds against this plain stand-in (only the AMap
 * location jar is a real dependency).
 */
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
