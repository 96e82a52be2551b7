/*
 * Stand-in for com.amap.api.maps.model.Marker (AMap 3D map SDK). The map SDK needs its native
 * renderer, which cannot load here, so the app builds against this plain stand-in (only the AMap
 * location jar is a real dependency).
 */
package com.amap.api.maps.model;

/**
 * A marker on the map. The map that owns it is told when it is removed or its info window opens
 * or closes.
 */
public final class Marker {

	/** The map side of a marker (implemented by AMap). */
	public interface Owner {
		void onMarkerRemoved(Marker marker);

		void onMarkerChanged(Marker marker);
	}

	private final Owner owner;
	private LatLng position;
	private BitmapDescriptor icon;
	private String title;
	private boolean infoWindowShown;
	private boolean removed;

	public Marker(Owner owner, MarkerOptions options) {
		this.owner = owner;
		this.position = options.getPosition();
		this.icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		owner.onMarkerChanged(this);
	}

	public void showInfoWindow() {
		if (!removed) {
			infoWindowShown = true;
			owner.onMarkerChanged(this);
		}
	}

	public void hideInfoWindow() {
		if (infoWindowShown) {
			infoWindowShown = false;
			owner.onMarkerChanged(this);
		}
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public boolean isRemoved() {
		return removed;
	}

	/** Takes the marker off its map. */
	public void remove() {
		if (!removed) {
			removed = true;
			infoWindowShown = false;
			owner.onMarkerRemoved(this);
		}
	}
}
