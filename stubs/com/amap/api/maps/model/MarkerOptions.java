/*
 * Stand-in for com.amap.api.maps.model.MarkerOptions (AMap 3D map SDK). The map SDK needs its native
 * renderer, which cannot load here, so the app builds against this plain stand-in (only the AMap
 * location jar is a real dependency).
 */
package com.amap.api.maps.model;

/** What a new marker looks like and where it stands; AMap.addMarker copies these values. */
public final class MarkerOptions {

	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
