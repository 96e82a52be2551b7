/*
 * Shows one student's location track for a chosen day on an AMap map. onCreate reads the "student"
 * extra and opens a calendar dialog. Picking a date sends userId, cardId and date to one of two
 * track endpoints, chosen by the cached card type. The response listener clears the map and passes
 * the points to drawTrack, which cuts them into time-gap segments and adds start, middle and stop
 * markers through addTrackMarkers. With no track for the day, the map shows the device's own
 * position instead, with this class acting as the map's LocationSource and feeding it from an
 * AMapLocationClient.
 */
package com.valrivel.lbs.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.StudentInfo;
import com.ralnodor.hdketang.util.DateFormatter;
import com.ralnodor.hdketang.util.UserCache;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.datafactory.bean.LocInfoBean;
import com.valrivel.lbs.datafactory.bean.TracksBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

/**
 * Registered as the map's marker, info-window and map-loaded listener in setupMapListeners, and as
 * its location source in setupMyLocation.
 */
public class GDTracksActivity extends FragmentActivity implements CompoundButton.OnCheckedChangeListener, AMapLocationListener,
		AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, LocationSource {
	
	private static final String TAG = GDTracksActivity.class.getName();
	/**
	 * Middle element of the list last passed to drawTrack, at index size/2 (7 points give index
	 * 3); addTrackMarkers pans the camera to it.
	 */
	private LocInfoBean centerPoint;
	private MapView mapView = null;
	private AMap aMap;
	/**
	 * Cleared after the first successful fix, so only that fix moves the camera and reaches the
	 * map's listener.
	 */
	private boolean firstLocation = true;
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;
	/**
	 * Set by activate and cleared by deactivate; onLocationChanged ignores fixes while it is null.
	 */
	private OnLocationChangedListener locationListener = null;
	/**
	 * Static and built at most once, so a failed fix shows this toast only the first time in the
	 * process.
	 */
	private static Toast locationToast;

	// 路径相关
	protected int trackIndex = 0;
	private CheckBox drawLine; // 定义CheckBox对象,是否画线
	private TextView progressText;
	private UiSettings uiSettings;
	private PingAnTongUserTable student;
	/**
	 * Date text in yyyy-MM-dd form, reused in the title when a track arrives.
	 */
	private String selectedDate;
	// 日历组件
	private CaldroidFragment calendarDialog;
	
	
	//原始坐标
	private LatLng currentLatLng;
	//转换后的坐标
	private LatLng convertedLatLng;
	
	/**
	 * Runs when a day is tapped in the calendar dialog; it requests that day's track and then
	 * closes the dialog.
	 */
	final CaldroidListener dateSelectedListener = new CaldroidListener() {
		
		@Override
		public void onSelectDate(Date date, View view) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String time = sdf.format(date);
			selectedDate = time;
			Map<String, String> params = new ArrayMap<String, String>();
			params.put("userId", student.getUserId());
			params.put("cardId", student.getCardid());
			params.put("date", time);
			Log.d("param_add", params.get("userId") + ",cardId=" + params.get("cardId") + ",time:" + time);

			// 根据卡类型选择轨迹接口
			StudentInfo loadStudentInfo = UserCache.loadStudentInfo();
			// Stays 0 when no student info is cached, and then no request is sent.
			int cardTpye =0; 
            if(loadStudentInfo!=null){
				 cardTpye = Integer.valueOf(loadStudentInfo.cardType);
			}

			// Card type 2 uses getTracks and type 5 uses getHistoryTracks; any other value sends
			// nothing, but the dialog still closes.
			if (cardTpye == 2) {
				Log.e(TAG,"cardType=2");
				LbsHttpClient.getInstance().getTracks(GDTracksActivity.this, params, tracksListener, errorListener);
			} else if (cardTpye == 5) {
				Log.e(TAG,"cardType=5");
				LbsHttpClient.getInstance().getHistoryTracks(GDTracksActivity.this, params, tracksListener, errorListener);
			}
			calendarDialog.dismiss();
		}
	};

	/**
	 * Shared by both track requests; it only shows a toast and leaves the map as it was.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(GDTracksActivity.this, ErrorHelper.getErrorMessage(GDTracksActivity.this, error),
					Toast.LENGTH_LONG).show();

		}
	};
	/**
	 * Every marker added by addTrackMarkers, in the order added, across all segments of a track;
	 * the prev/next buttons count through it.
	 */
	List<Marker> markers = new ArrayList<Marker>();
	private Marker startMarker;
	private Marker stopMarker;
	private Marker pointMarker;

	/**
	 * 设置移动轨迹上的点数据
	 */
	private void addTrackMarkers(List<LocInfoBean> tracks) {
		// Local variable that shadows the centerPoint field; each point goes through toMapLatLng.
		// The first point gets the start icon, the last gets the stop icon and the rest get the
		// point icon, so 3 points give start, point, stop. A single point gets only the start
		// icon, because i == 0 is tested first.
		LatLng centerPoint = null;
		// One options object is reused; icon and position are both set before each addMarker, so
		// nothing carries over from the previous point.
		MarkerOptions markerOptions = new MarkerOptions();
		int count = tracks.size();
		// An empty list returns before the flag changes and before the camera moves.
		if (count == 0)
			return;
		Log.d(TAG,"count="+count);
		isDrawing = true;
		for (int i = 0; i < count; i++) {

			centerPoint = toMapLatLng(tracks.get(i));
			if (i == 0) {
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.track_start_point));
				markerOptions.position(centerPoint);
				startMarker = aMap.addMarker(markerOptions);
				markers.add(startMarker);
			} else if (i == count - 1) {
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.track_stop_point));
				markerOptions.position(centerPoint);
				stopMarker = aMap.addMarker(markerOptions);
				markers.add(stopMarker);
			} else {
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.track_point));
				markerOptions.position(centerPoint);
				pointMarker = aMap.addMarker(markerOptions);
				markers.add(pointMarker);
			}
		}
		// Pans to the centerPoint field, the middle of the whole day's points, not to the last
		// local position.
		aMap.animateCamera(CameraUpdateFactory.changeLatLng(toMapLatLng(this.centerPoint)));

	}

	/**
	 * GPS fixes (dataType 1) are WGS-84 and are converted to the map's coordinates; base-station and
	 * Wifi fixes already are.
	 */
	private LatLng toMapLatLng(LocInfoBean point) {
		LatLng position = new LatLng(point.getLat(), point.getLon());
		// Other data types keep their raw coordinates; a new converter is built for each GPS
		// point.
		if (point.getDataType() == 1) {
			CoordinateConverter converter = new CoordinateConverter(getApplicationContext());
			converter.from(CoordinateConverter.CoordType.GPS);
			converter.coord(position);
			position = converter.convert();
		}
		return position;
	}

	/**
	 * Transparent stroke and fill hide the accuracy circle around the icon. Enabling my-location
	 * after setLocationSource(this) makes the map call activate, which starts the location client.
	 */
	private void setupMyLocation() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
		myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));
		myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setLocationSource(this);
		aMap.setMyLocationEnabled(true);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
	}

	/**
	 * 开始定位
	 */
	private void startLocationClient() {
		// The guard stops a second client from being created on a repeated activate; deactivate
		// nulls the field so a later activate builds a fresh one.
		if (locationClient == null) {
			locationClient = new AMapLocationClient(this.getApplicationContext());
			locationClient.setLocationListener(this);
			locationOption = new AMapLocationClientOption();
			locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			locationOption.setNeedAddress(true);
			locationOption.setOnceLocation(false);
			locationOption.setWifiActiveScan(true);
			locationOption.setMockEnable(false);
			// Continuous fixes every 2000 ms, since once-only location is turned off.
			locationOption.setInterval(2000);
			locationClient.setLocationOption(locationOption);
			locationClient.startLocation();
		}
	}

	/**
	 * 设置地图事件监听
	 */
	private void setupMapListeners() {
		aMap.setOnMapLoadedListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
	}

	private void showCalendar() {
		// A new dialog fragment is built on each open, and its listener is attached before show.
		calendarDialog = new CaldroidFragment();

		calendarDialog.setCaldroidListener(dateSelectedListener);

		String dialogTag = "CALDROID_DIALOG_FRAGMENT";

		Bundle bundle = new Bundle();

		// Setup arguments
		bundle.putString("dialogTitle", null);

		calendarDialog.setArguments(bundle);

		calendarDialog.show(getSupportFragmentManager(), dialogTag);
	}

	private void initViews() {
		drawLine = (CheckBox) findViewById(R.id.drawline);
		findViewById(R.id.showall).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		findViewById(R.id.opt).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.tracks));

		ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);

		if (backBtn != null) {
			backBtn.setVisibility(View.VISIBLE);

			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

		}

		ImageButton calendarBtn = (ImageButton) findViewById(R.id.image_btn_calendar);

		if (calendarBtn != null) {
			calendarBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showCalendar();
				}
			});

		}

		ImageButton pre = (ImageButton) findViewById(R.id.point_pre);
		ImageButton next = (ImageButton) findViewById(R.id.point_next);

		// Needs at least two markers. The index is decremented and undone if it drops below 0, so
		// at index 0 nothing changes. Otherwise the progress text is formatted with trackIndex + 1
		// and markers.size().
		pre.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (markers.size() == 0 || markers.size() == 1) {
					return;
				}
				trackIndex--;
				if (trackIndex < 0) {
					trackIndex++;
				} else {
					String process = String.format(getResources().getString(R.string.track_progress), trackIndex + 1,
							markers.size());

					progressText.setText(process);
				}

			}
		});

		// Mirror of the previous button: with 5 markers at index 4, the index goes to 5, exceeds 4
		// and goes back to 4, leaving the text unchanged.
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (markers.size() == 0 || markers.size() == 1) {
					return;
				}
				trackIndex++;
				if (trackIndex > markers.size() - 1) {
					trackIndex--;
				} else {

					String process = String.format(getResources().getString(R.string.track_progress), trackIndex + 1,
							markers.size());

					progressText.setText(process);
				}

			}
		});
		// 轨迹数据进度
		progressText = (TextView) findViewById(R.id.track_progress);
	}

	/**
	 * Clears every map overlay together with the marker list; it relies on progressText having
	 * been found in initViews.
	 */
	protected void resetTrack() {
		trackIndex = 0;
		aMap.clear();
		markers.clear();
		progressText.setText("");

	}

	private Response.Listener<TracksBean> tracksListener = new Response.Listener<TracksBean>() {
		@Override
		public void onResponse(TracksBean response) {
			Log.d(TAG, "进入onResponse,response=" + (response == null));
			// A null response or a count of zero or less resets the map, restores the default
			// title and switches to showing the device's own location.
			if (response == null || response.getCount() <= 0) {
				Toast.makeText(GDTracksActivity.this, "所选当天无轨迹", Toast.LENGTH_LONG).show();
				resetTrack();
				((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.tracks));
				setupMyLocation();
				return;
			}

			// The title becomes the selected date followed by the student's card name in
			// parentheses.
			String title = selectedDate + "(" + student.getCardname() + ")";
			((TextView) findViewById(R.id.title)).setText(title);

			// Removes the previous day's markers and index before the new points are drawn.
			resetTrack();

			drawTrack(response.getPoints());
		}
	};

	/**
	 * A gap longer than this many seconds between consecutive points starts a new segment.
	 */
	long splitIntervalSec = 3600;
	boolean isDrawing = true;

	/**
	 * Each point's time is reduced to seconds. When the gap from the previous point exceeds
	 * splitIntervalSec, the current segment is drawn and a new one starts with this point;
	 * otherwise the point is appended. For times 08:00, 08:30, 10:00 and 10:10, the 5400 s gap
	 * draws [08:00, 08:30], and [10:00, 10:10] is drawn at the last point. A one-point list draws
	 * nothing.
	 */
	protected void drawTrack(List<LocInfoBean> points) {
		
		//创建转换类
		CoordinateConverter converter = new CoordinateConverter(getApplicationContext());
		
		List<LocInfoBean> pointsForLine = new ArrayList<LocInfoBean>();
		long lastTimeSec = 0L;
		for (int i = 0; i < points.size(); i++) {
			LocInfoBean bean = points.get(i);
			// Points at the middle element on every pass, so it ends up the same as after the
			// first pass.
			centerPoint = points.get(points.size()/2);
			
			converter.from(CoordinateConverter.CoordType.GPS);            
			converter.coord(new LatLng(bean.getLat(), bean.getLon()));
	        convertedLatLng = converter.convert();
	        Log.d(TAG, "gaode_p::::::::::" +convertedLatLng);
	        double lat=convertedLatLng.latitude;
			double lon=convertedLatLng.longitude;
			// Parsed from the point's time string and truncated to whole seconds.
			long currentTimeSec = DateFormatter.parseDate(bean.getTime()).getTime() / 1000;
			// Seeds the previous time with the first point's own time, so the first gap is 0.
			if (i == 0) {
				lastTimeSec = currentTimeSec;
			}
			if (isDrawing) {
				isDrawing = false;
			}
			// The last point closes the current segment and draws it, but only when the list holds
			// more than one point.
			if (i == points.size() - 1) {

				if (points.size() > 1) {
					pointsForLine.add(bean);
					addTrackMarkers(pointsForLine);
				}

				break;
			}

			if (currentTimeSec - lastTimeSec > splitIntervalSec) {
				// draw the previous segment's points

				addTrackMarkers(pointsForLine);
				pointsForLine.clear();
				pointsForLine.add(bean);

			} else {
				pointsForLine.add(bean);
			}
			// The gap is measured between neighbouring points, not from the start of the segment.
			lastTimeSec = currentTimeSec;
		}
	}

	/**
	 * Sets up the map, listeners and views; the calendar opens at once only when a student was
	 * passed in the intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track);
		mapView = (MapView) findViewById(R.id.mapView);
		// The AMap MapView has to receive onCreate with the saved state before getMap returns a
		// usable map; onResume, onPause, onSaveInstanceState and onDestroy forward to it in the
		// same way.
		mapView.onCreate(savedInstanceState);
		if (aMap == null) {
			aMap = mapView.getMap();
		}

		uiSettings = aMap.getUiSettings();
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));

		setupMapListeners();
		initViews();
		if (getIntent().hasExtra("student")) {
			student = (PingAnTongUserTable) getIntent().getSerializableExtra("student");
			showCalendar();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved under "stusave" and read back in onRestoreInstanceState, so later date picks still
		// have a student to send.
		outState.putSerializable("stusave", student);
		mapView.onSaveInstanceState(outState);

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		student = (PingAnTongUserTable) savedInstanceState.getSerializable("stusave");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();

	}

	@Override
	public void onInfoWindowClick(Marker marker) {

	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	public void onMapLoaded() {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	/**
	 * Called by the map once my-location is enabled; it keeps the map's listener and starts the
	 * location client.
	 */
	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		locationListener = onLocationChangedListener;
		startLocationClient();

	}

	/**
	 * Stops and destroys the client and drops both references, so no further fixes arrive.
	 */
	@Override
	public void deactivate() {
		locationListener = null;
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}

	/**
	 * Error code 0 means success. Only the first successful fix zooms the camera to 16, centres it
	 * on the fix and is forwarded to the map's listener; later fixes are not forwarded. Failures
	 * are logged and may show the shared toast.
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (aLocation != null && locationListener != null) {
			if (aLocation.getErrorCode() == 0) {
				aLocation.getLocationType();// 获取当前定位结果来源
				aLocation.getLatitude();// 获取纬度
				aLocation.getLongitude();// 获取经度
				aLocation.getAccuracy();
				if (firstLocation) {
					aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
					aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(aLocation.getLatitude(), aLocation
							.getLongitude())));
					locationListener.onLocationChanged(aLocation);
					firstLocation = false;
				}
			} else {
				Log.e("AmapError", "location Error, ErrCode:" + aLocation.getErrorCode() + ", errInfo:"
						+ aLocation.getErrorInfo());

				if (locationToast == null) {
					locationToast = Toast.makeText(getApplicationContext(), "定位失败", Toast.LENGTH_SHORT);
					locationToast.show();
				}
			}
		}
	}

}
