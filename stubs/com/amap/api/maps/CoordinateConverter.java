/*
 * Stand-in for com.amap.api.maps.CoordinateConverter (AMap 3D map SDK). The map SDK needs its native renderer,
 * which cannot load here, so the app builds against this plain stand-in (only the AMap location
 * jar is a real dependency).
 */
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

/**
 * Converts coordinates of other systems into the map's (GCJ-02, used by maps in mainland China).
 * GPS gives WGS-84, which is shifted by the published GCJ-02 formula; points outside China are
 * left unchanged, as the map SDK does. BAIDU gives BD-09, which is turned back into GCJ-02.
 */
public class CoordinateConverter {

	public enum CoordType {
		GPS, BAIDU
	}

	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	private CoordType from = CoordType.GPS;
	private LatLng source;

	public CoordinateConverter(Context context) {
	}

	public CoordinateConverter from(CoordType type) {
		this.from = type;
		return this;
	}

	public CoordinateConverter coord(LatLng latLng) {
		this.source = latLng;
		return this;
	}

	/** The point given to coord() in map coordinates; null when none was given. */
	public LatLng convert() {
		if (source == null) {
			return null;
		}
		if (from == CoordType.BAIDU) {
			double x = source.longitude - 0.0065;
			double y = source.latitude - 0.006;
			double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
			double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
			return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
		}
		return wgs84ToGcj02(source.latitude, source.longitude);
	}

	private static LatLng wgs84ToGcj02(double lat, double lon) {
		if (outOfChina(lat, lon)) {
			return new LatLng(lat, lon);
		}
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new LatLng(lat + dLat, lon + dLon);
	}

	private static boolean outOfChina(double lat, double lon) {
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
