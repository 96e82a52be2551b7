/*
 * Stand-in for com.amap.api.maps.AMap (AMap 3D map SDK). The map SDK needs its native renderer,
 * which cannot load here, so the app builds against this plain stand-in (only the AMap location
 * jar is a real dependency).
 */
package com.amap.api.maps;

import android.location.Location;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView: its markers, its camera (centre and zoom), "my location" fed by a
 * LocationSource, and the listeners for taps. Changes redraw the MapView.
 */
public class AMap implements Marker.Owner {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	/** Centre of the camera before anything is set: Beijing. */
	private static final LatLng DEFAULT_TARGET = new LatLng(39.90923, 116.397428);
	static final float MIN_ZOOM = 3f;
	static final float MAX_ZOOM = 20f;

	private final MapView mapView;
	private final UiSettings uiSettings;
	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng cameraTarget = DEFAULT_TARGET;
	private float cameraZoom = 10f;

	private MyLocationStyle myLocationStyle = new MyLocationStyle();
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean sourceActive;
	private Location myLocation;

	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMapLoadedListener onMapLoadedListener;
	private OnMarkerClickListener onMarkerClickListener;
	private boolean loaded;

	private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (sourceActive && location != null) {
				myLocation = location;
				refresh();
			}
		}
	};

	AMap(MapView mapView) {
		this.mapView = mapView;
		this.uiSettings = new UiSettings(this);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	// ---------------------------------------------------------------- markers

	/** Adds a marker with the options' current icon and position (later changes to the options do not move it). */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		refresh();
		return marker;
	}

	/** Removes every marker (and its info window). */
	public void clear() {
		for (Marker marker : new ArrayList<Marker>(markers)) {
			marker.remove();
		}
		markers.clear();
		refresh();
	}

	List<Marker> getMarkers() {
		return markers;
	}

	@Override
	public void onMarkerRemoved(Marker marker) {
		markers.remove(marker);
		refresh();
	}

	@Override
	public void onMarkerChanged(Marker marker) {
		if (marker.isInfoWindowShown()) {
			// only one info window is open at a time
			for (Marker other : markers) {
				if (other != marker && other.isInfoWindowShown()) {
					other.hideInfoWindow();
				}
			}
		}
		refresh();
	}

	// ---------------------------------------------------------------- camera

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
		}
		if (update.zoom != null) {
			cameraZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
		}
		refresh();
	}

	/** Same end state as moveCamera; the stand-in does not animate. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	LatLng getCameraTarget() {
		return cameraTarget;
	}

	float getCameraZoom() {
		return cameraZoom;
	}

	// ---------------------------------------------------------------- my location

	public void setMyLocationStyle(MyLocationStyle style) {
		this.myLocationStyle = style == null ? new MyLocationStyle() : style;
		refresh();
	}

	MyLocationStyle getMyLocationStyle() {
		return myLocationStyle;
	}

	/** Sets where fixes come from; an active earlier source is deactivated. */
	public void setLocationSource(LocationSource source) {
		if (source == locationSource) {
			return;
		}
		stopSource();
		locationSource = source;
		if (myLocationEnabled) {
			startSource();
		}
	}

	/** Turns "my location" on (the source is activated) or off (deactivated, the point disappears). */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) {
			startSource();
		} else {
			stopSource();
			myLocation = null;
			refresh();
		}
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	Location getMyLocation() {
		return myLocation;
	}

	private void startSource() {
		if (locationSource != null && !sourceActive) {
			sourceActive = true;
			locationSource.activate(locationListener);
		}
	}

	private void stopSource() {
		if (locationSource != null && sourceActive) {
			sourceActive = false;
			locationSource.deactivate();
		}
	}

	void destroy() {
		stopSource();
	}

	// ---------------------------------------------------------------- listeners

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.infoWindowAdapter = adapter;
	}

	InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		this.onInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.onMarkerClickListener = listener;
	}

	/** The listener is told once the map has been laid out (at once if that already happened). */
	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		this.onMapLoadedListener = listener;
		if (loaded && listener != null) {
			listener.onMapLoaded();
		}
	}

	void notifyLoaded() {
		if (!loaded) {
			loaded = true;
			if (onMapLoadedListener != null) {
				onMapLoadedListener.onMapLoaded();
			}
		}
	}

	/** A tap on a marker: its listener decides; unless it consumed the tap, the info window opens. */
	void onMarkerTapped(Marker marker) {
		boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
		if (!consumed && !marker.isRemoved()) {
			marker.showInfoWindow();
		}
	}

	void onInfoWindowTapped(Marker marker) {
		if (onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	void onMapTapped() {
		for (Marker marker : new ArrayList<Marker>(markers)) {
			marker.hideInfoWindow();
		}
	}

	void refresh() {
		mapView.onMapChanged();
	}
}
