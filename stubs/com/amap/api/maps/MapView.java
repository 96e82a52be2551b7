/*
 * Stand-in for com.amap.api.maps.MapView (AMap 3D map SDK). The map SDK needs its native renderer,
 * which cannot load here, so the app builds against this plain stand-in (only the AMap location
 * jar is a real dependency). This view draws no map tiles: a plain grid in Web Mercator
 * projection with the markers and the device position at their places, and the enabled zoom and
 * my-location controls; drag pans, taps reach controls, markers and info windows.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.List;

public class MapView extends FrameLayout {

	private static final String STATE_LAT = "com.amap.api.maps.MapView.lat";
	private static final String STATE_LON = "com.amap.api.maps.MapView.lon";
	private static final String STATE_ZOOM = "com.amap.api.maps.MapView.zoom";

	private final AMap map;
	private final Paint gridPaint = new Paint();
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint controlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private final int touchSlop;

	private View infoWindow;
	private Marker infoWindowMarker;

	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean dragging;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		density = getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gridPaint.setColor(0xFFDDDDDD);
		gridPaint.setStrokeWidth(1);
		map = new AMap(this);
	}

	public AMap getMap() {
		return map;
	}

	// ---------------------------------------------------------------- lifecycle

	/** Restores the camera saved by onSaveInstanceState. */
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_LAT)) {
			map.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(savedInstanceState.getDouble(STATE_LAT),
					savedInstanceState.getDouble(STATE_LON))));
			map.moveCamera(CameraUpdateFactory.zoomTo(savedInstanceState.getFloat(STATE_ZOOM)));
		}
	}

	public void onResume() {
		invalidate();
	}

	/**
	 * This stub's onPause has an empty body, while the map SDK's MapView pauses its map drawing
	 * here; the stub draws only when invalidated, so there is nothing to stop.
	 */
	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putDouble(STATE_LAT, map.getCameraTarget().latitude);
			outState.putDouble(STATE_LON, map.getCameraTarget().longitude);
			outState.putFloat(STATE_ZOOM, map.getCameraZoom());
		}
	}

	/** Deactivates the location source and drops the info window. */
	public void onDestroy() {
		map.destroy();
		removeInfoWindow();
	}

	// ---------------------------------------------------------------- projection

	private double worldSize() {
		return 256.0 * density * Math.pow(2.0, map.getCameraZoom());
	}

	private static double mercatorX(double lon, double size) {
		return (lon + 180.0) / 360.0 * size;
	}

	private static double mercatorY(double lat, double size) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, lat))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	/** Screen position of a point with the current camera. */
	PointF toScreen(LatLng latLng) {
		double size = worldSize();
		LatLng target = map.getCameraTarget();
		float x = (float) (mercatorX(latLng.longitude, size) - mercatorX(target.longitude, size)) + getWidth() / 2f;
		float y = (float) (mercatorY(latLng.latitude, size) - mercatorY(target.latitude, size)) + getHeight() / 2f;
		return new PointF(x, y);
	}

	/** Moves the camera centre by a drag of dx, dy pixels. */
	private void panBy(float dx, float dy) {
		double size = worldSize();
		LatLng target = map.getCameraTarget();
		double x = mercatorX(target.longitude, size) - dx;
		double y = mercatorY(target.latitude, size) - dy;
		double lon = x / size * 360.0 - 180.0;
		double n = Math.PI - 2.0 * Math.PI * y / size;
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		map.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(lat, lon)));
	}

	// ---------------------------------------------------------------- drawing

	void onMapChanged() {
		updateInfoWindow();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		placeInfoWindow();
		if (getWidth() > 0 && getHeight() > 0) {
			map.notifyLoaded();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(0xFFF2EFE9);
		float step = 64 * density;
		for (float x = 0; x < getWidth(); x += step) {
			canvas.drawLine(x, 0, x, getHeight(), gridPaint);
		}
		for (float y = 0; y < getHeight(); y += step) {
			canvas.drawLine(0, y, getWidth(), y, gridPaint);
		}
		for (Marker marker : map.getMarkers()) {
			if (marker.getPosition() != null) {
				drawIcon(canvas, marker.getIcon(), toScreen(marker.getPosition()), true);
			}
		}
		drawControls(canvas);
		Location location = map.getMyLocation();
		if (location != null) {
			MyLocationStyle style = map.getMyLocationStyle();
			PointF p = toScreen(new LatLng(location.getLatitude(), location.getLongitude()));
			if (location.hasAccuracy()) {
				float radius = (float) (location.getAccuracy() / metresPerPixel(location.getLatitude()));
				dotPaint.setStyle(Paint.Style.FILL);
				dotPaint.setColor(style.getRadiusFillColor());
				canvas.drawCircle(p.x, p.y, radius, dotPaint);
				dotPaint.setStyle(Paint.Style.STROKE);
				dotPaint.setColor(style.getStrokeColor());
				canvas.drawCircle(p.x, p.y, radius, dotPaint);
			}
			if (!drawIcon(canvas, style.getMyLocationIcon(), p, false)) {
				dotPaint.setStyle(Paint.Style.FILL);
				dotPaint.setColor(0xFF3A8EE6);
				canvas.drawCircle(p.x, p.y, 6 * density, dotPaint);
			}
		}
	}

	/** Squares at the bottom right: zoom in, zoom out and (above them) my location, as enabled. */
	private RectF controlRect(int slot) {
		float size = 40 * density;
		float margin = 12 * density;
		float right = getWidth() - margin;
		float bottom = getHeight() - margin - slot * (size + 4 * density);
		return new RectF(right - size, bottom - size, right, bottom);
	}

	private void drawControls(Canvas canvas) {
		UiSettings ui = map.getUiSettings();
		controlPaint.setTextAlign(Paint.Align.CENTER);
		controlPaint.setTextSize(22 * density);
		if (ui.isZoomControlsEnabled()) {
			drawControl(canvas, controlRect(0), "-");
			drawControl(canvas, controlRect(1), "+");
		}
		if (ui.isMyLocationButtonEnabled()) {
			drawControl(canvas, controlRect(ui.isZoomControlsEnabled() ? 2 : 0), "\u25CE");
		}
	}

	private void drawControl(Canvas canvas, RectF rect, String label) {
		controlPaint.setStyle(Paint.Style.FILL);
		controlPaint.setColor(0xEEFFFFFF);
		canvas.drawRect(rect, controlPaint);
		controlPaint.setColor(0xFF333333);
		canvas.drawText(label, rect.centerX(), rect.centerY() - (controlPaint.ascent() + controlPaint.descent()) / 2, controlPaint);
	}

	/** Handles a tap on a control; false when the point is on none. */
	private boolean tapControl(float x, float y) {
		UiSettings ui = map.getUiSettings();
		if (ui.isZoomControlsEnabled()) {
			if (controlRect(0).contains(x, y)) {
				map.moveCamera(CameraUpdateFactory.zoomTo(map.getCameraZoom() - 1));
				return true;
			}
			if (controlRect(1).contains(x, y)) {
				map.moveCamera(CameraUpdateFactory.zoomTo(map.getCameraZoom() + 1));
				return true;
			}
		}
		if (ui.isMyLocationButtonEnabled() && controlRect(ui.isZoomControlsEnabled() ? 2 : 0).contains(x, y)) {
			Location location = map.getMyLocation();
			if (location != null) {
				map.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
			}
			return true;
		}
		return false;
	}

	private double metresPerPixel(double lat) {
		return 40075016.686 * Math.cos(Math.toRadians(lat)) / worldSize();
	}

	/** Draws the icon with its bottom centre (markers) or its centre at p; false when there is none. */
	private boolean drawIcon(Canvas canvas, BitmapDescriptor icon, PointF p, boolean anchorBottom) {
		Bitmap bitmap = icon == null ? null : icon.getBitmap(getContext());
		if (bitmap == null) {
			if (anchorBottom) {
				dotPaint.setStyle(Paint.Style.FILL);
				dotPaint.setColor(0xFFE53935);
				canvas.drawCircle(p.x, p.y, 5 * density, dotPaint);
				return true;
			}
			return false;
		}
		float top = anchorBottom ? p.y - bitmap.getHeight() : p.y - bitmap.getHeight() / 2f;
		canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, top, null);
		return true;
	}

	// ---------------------------------------------------------------- info window

	private void updateInfoWindow() {
		Marker shown = null;
		for (Marker marker : map.getMarkers()) {
			if (marker.isInfoWindowShown()) {
				shown = marker;
			}
		}
		if (shown == infoWindowMarker && (shown == null || infoWindow != null)) {
			placeInfoWindow();
			return;
		}
		removeInfoWindow();
		if (shown == null || map.getInfoWindowAdapter() == null) {
			infoWindowMarker = shown;
			return;
		}
		View view = map.getInfoWindowAdapter().getInfoWindow(shown);
		if (view == null) {
			view = map.getInfoWindowAdapter().getInfoContents(shown);
		}
		infoWindowMarker = shown;
		if (view == null) {
			return;
		}
		final Marker target = shown;
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.onInfoWindowTapped(target);
			}
		});
		infoWindow = view;
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		placeInfoWindow();
	}

	private void removeInfoWindow() {
		if (infoWindow != null) {
			removeView(infoWindow);
			infoWindow = null;
		}
		infoWindowMarker = null;
	}

	/** Puts the info window above its marker's icon. */
	private void placeInfoWindow() {
		if (infoWindow == null || infoWindowMarker == null || infoWindowMarker.getPosition() == null) {
			return;
		}
		PointF p = toScreen(infoWindowMarker.getPosition());
		Bitmap icon = infoWindowMarker.getIcon() == null ? null : infoWindowMarker.getIcon().getBitmap(getContext());
		float iconHeight = icon == null ? 10 * density : icon.getHeight();
		infoWindow.setTranslationX(p.x - infoWindow.getWidth() / 2f);
		infoWindow.setTranslationY(p.y - iconHeight - infoWindow.getHeight());
	}

	// ---------------------------------------------------------------- touch

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The stub follows only one pointer: a drag pans and a tap hits a control or marker, but
		// there is no pinch zoom or rotation, which the map SDK's view supports by default, so
		// here the zoom changes only through the zoom controls or camera updates.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
				dragging = true;
			}
			if (dragging) {
				panBy(event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging && tapControl(event.getX(), event.getY())) {
				performClick();
			} else if (!dragging) {
				Marker hit = markerAt(event.getX(), event.getY());
				if (hit != null) {
					map.onMarkerTapped(hit);
				} else {
					map.onMapTapped();
				}
				performClick();
			}
			dragging = false;
			return true;
		default:
			return true;
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/** The top-most marker whose icon covers the point. */
	private Marker markerAt(float x, float y) {
		List<Marker> markers = map.getMarkers();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			if (marker.getPosition() == null) {
				continue;
			}
			PointF p = toScreen(marker.getPosition());
			Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getContext());
			float halfW = icon == null ? 10 * density : Math.max(icon.getWidth() / 2f, 10 * density);
			float height = icon == null ? 10 * density : Math.max(icon.getHeight(), 10 * density);
			if (x >= p.x - halfW && x <= p.x + halfW && y >= p.y - height && y <= p.y + 5 * density) {
				return marker;
			}
		}
		return null;
	}
}
