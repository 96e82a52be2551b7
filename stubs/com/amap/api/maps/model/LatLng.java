/*
 * Stand-in for com.amap.api.maps.model.LatLng (AMap 3D map SDK). The map SDK needs its native
 * renderer, which cannot load here, so the app builds against this plain stand-in (only the AMap
 * location jar is a real dependency).
 */
package com.amap.api.maps.model;

/** A point on the earth in degrees. */
public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		// longitude wrapped into [-180, 180)
		double lon = longitude;
		if (lon < -180.0 || lon >= 180.0) {
			lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		}
		this.longitude = lon;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) o;
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode() {
		long a = Double.doubleToLongBits(latitude);
		long b = Double.doubleToLongBits(longitude);
		return (int) (a ^ (a >>> 32)) * 31 + (int) (b ^ (b >>> 32));
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
