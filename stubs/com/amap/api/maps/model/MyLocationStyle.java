/*
 * Stand-in for com.amap.api.maps.model.MyLocationStyle (AMap 3D map SDK). The map SDK needs its native
 * renderer, which cannot load here, so the app builds against this plain stand-in (only the AMap
 * location jar is a real dependency).
 */
package com.amap.api.maps.model;

/** How the map shows the device's own position: icon, accuracy circle border and fill. */
public final class MyLocationStyle {

	private BitmapDescriptor myLocationIcon;
	private int strokeColor = 0x6633B5E5;
	private int radiusFillColor = 0x2233B5E5;

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		this.myLocationIcon = icon;
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	public MyLocationStyle radiusFillColor(int color) {
		this.radiusFillColor = color;
		return this;
	}

	public BitmapDescriptor getMyLocationIcon() {
		return myLocationIcon;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getRadiusFillColor() {
		return radiusFillColor;
	}
}
