/*
 * Stand-in for com.amap.api.maps.LocationSource (AMap 3D map SDK). The map SDK needs its native renderer,
 * which cannot load here, so the app builds against this plain stand-in (only the AMap location
 * jar is a real dependency).
 */
package com.amap.api.maps;

import android.location.Location;

/**
 * Where the map gets the device position from. The map calls activate when "my location" is
 * enabled and deactivate when it is disabled or the map is destroyed; the source hands each fix to
 * the listener it was given.
 */
public interface LocationSource {

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
