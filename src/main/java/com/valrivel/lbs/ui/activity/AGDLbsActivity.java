/*
 * Shows one student's last reported location on an AMap map alongside the phone's own position,
 * with a member list, a tools bar and a message-notify button. onResume picks a stored user and
 * calls locateUser, which sends a request through LbsHttpClient; the response goes to
 * showLocation, which places the single location marker and centres the camera. The marker's info
 * window is built by getInfoWindow and fillInfoWindow from the shared currentUser and
 * currentLocation fields. If the request fails, errorListener calls setupMyLocation, which makes
 * this activity the map's LocationSource so the map calls activate and device fixes arrive in
 * onLocationChanged. onCreate must run first, because every later step uses aMap, uiSettings and
 * the views it looks up.
 */
package com.valrivel.lbs.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.UserCache;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.lbs.common.data.LbsPhoneProvider;
import com.valrivel.lbs.data.local.LocalUserStore;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.http.LbsRequest;
import com.valrivel.lbs.datafactory.bean.LocInfoBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.ui.adapter.MemberListAdapter;
import com.valrivel.lbs.ui.view.UserToolsBar;

import java.util.ArrayList;
import java.util.Map;

/**
 * 学生位置界面
 */
public class AGDLbsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        AMapLocationListener, AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener, AMap.OnMapLoadedListener,
        AMap.OnMarkerClickListener, LocationSource {

    private static final String TAG = AGDLbsActivity.class.getName();

    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Given to activate by the map; onLocationChanged hands it the fix that the blue dot is drawn
     * from, and deactivate clears it.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener = null;
    /**
     * While true, the next successful device fix moves the camera to the phone and is passed to
     * the map; onLocationChanged sets it to false and locateUser's response handler sets it back
     * to true.
     */
    private boolean firstFix = true;

    private Context context;
    private FrameLayout toolsBar;
    private LinearLayout membersLayout;
    private TextView titleView;
    private ImageButton notifyButton;
    private ImageView elecIcon;
    private MemberListAdapter memberAdapter;

    /**
     * Switches the notify button to its alert_ico2 image when the MODIFYPIC broadcast registered
     * in onCreate arrives; the button's click handler sets it back to alert_ico1.
     */
    private BroadcastReceiver modifyPicReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            notifyButton.setBackgroundResource(R.drawable.alert_ico2);

        }
    };

    /**
     * Runs when the last-location request fails: it shows the error text from ErrorHelper and then
     * turns on the map's own-location display, so the phone's position appears instead of the
     * student's.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(AGDLbsActivity.this, ErrorHelper.getErrorMessage(AGDLbsActivity.this, error),
                    Toast.LENGTH_LONG).show();
            Log.e(TAG, "locationErrorListener>>>" + errorListener);
            setupMyLocation();
        }
    };

    /**
     * Passed to getLastLocInfo as the save step; its save2Local has an empty body, so nothing from
     * the response is written locally here.
     */
    private LocalProcessor<LocInfoBean> localProcessor = new LocalProcessor<LocInfoBean>() {
        @Override
        public void save2Local(Context ctx, LocInfoBean obj) {
        }
    };

    /**
     * Holds the request made by the latest locateUser call; the response handler reads its tag and
     * shows nothing while this is still null.
     */
    LbsRequest<LocInfoBean> locationRequest = null;

    /**
     * Set by showLocation and read by fillInfoWindow each time the info window is built, so the
     * window always reflects the most recently shown response.
     */
    private LocInfoBean currentLocation = null;
    private PingAnTongUserTable currentUser;

    private UiSettings uiSettings;
    private MapView mapView;
    private AMap aMap;
    /**
     * Static, so it outlives each activity instance; onLocationChanged creates and shows it only
     * while it is null, and nothing here clears it.
     */
    private static Toast locationErrorToast = null;
    private LatLng currentLatLng;
    private Marker locationMarker;
    /**
     * One options object is reused for every marker; showLocation overwrites its icon and position
     * before each addMarker call.
     */
    private MarkerOptions markerOptions = new MarkerOptions();

    private View.OnClickListener clickListener = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {

                // Opening the notification screen sets the icon back to alert_ico1 and passes the
                // current student as the "student" extra.
                case R.id.ib_meg_notify:
                    notifyButton.setBackgroundResource(R.drawable.alert_ico1);
                    Intent intent = new Intent();
                    intent.setClass(context, MessageNotifyActivity.class);
                    intent.putExtra("student", currentUser);
                    startActivity(intent);

                    break;

                default:
                    Log.e(TAG, "not support: " + v);
            }
        }
    };


    /*
    * 定义一个梯度的电池阈值
    */
    private static final double ELEC_THRESHOLD_3_9 = 3.9;
    /**
     * These thresholds are in volts and are compared in fillInfoWindow against the battery value
     * from the last location response.
     */
    private static final double ELEC_THRESHOLD_3_7 = 3.7;
    private static final double ELEC_THRESHOLD_3_6 = 3.6;
    private static final double ELEC_THRESHOLD_3_5 = 3.5;
    private static final double ELEC_THRESHOLD_3_45 = 3.45;
    private static final double ELEC_THRESHOLD_3_4 = 3.4;

    /*
    * 电压刻度，已乘以1000000转换成Int类型，用于比较的时候使用
   */
    private int[] BAND_BOUNDARIES = {3684800, 3688600, 3691700, 3694800, 3697900, 3701000, 3703400, 3706500,
            3709000, 3710300,
            3712100, 3714000, 3715200, 3716500, 3717700, 3719600, 3720800, 3722000, 3723900, 3725800,
            3727600, 3730100, 3732000, 3734400, 3736900, 3739400, 3741900, 3744400, 3748100, 3750600,
            3754300, 3757400, 3760500, 3764200, 3767900, 3771700, 3776000, 3780300, 3784700, 3790300,
            3795800, 3801400, 3807600, 3814400, 3821300, 3828700, 3836800, 3844200, 3851600, 3858500,
            3865300, 3872700, 3880200, 3887000, 3893900, 3900000, 3906800, 3913600, 3921100, 3928500,
            3935300, 3942200, 3949600, 3957000, 3965700, 3974400, 3983100, 3991800, 4001100, 4009100,
            4017800, 4026500, 4034200, 4045100, 4054400, 4064300, 4074200, 4085400, 4097200, 4109000,
            4124500};

    /*
       * 进行刻度比对
       * 返回电压所在刻度区间的下标，找不到时返回-1
      */
    private int findBandIndex(double voltage) {

        // The voltage is scaled to micro-volts and truncated toward zero so it can be compared
        // with the integer table; for example 3.69 becomes 3690000.
        int uVoltage = (int) (voltage * 1000000);
        int band = -1;
        // Scans adjacent pairs and returns the first i where BAND_BOUNDARIES[i] <= value <
        // BAND_BOUNDARIES[i + 1]. The table holds 81 boundaries, so results range from 0 to 79.
        // For example, 3690000 falls between 3688600 and 3691700 and gives 1. Values below
        // 3684800, or at or above 4124500, match no pair and give -1.
        for (int i = 0; i < BAND_BOUNDARIES.length - 1; i++) {
            if (uVoltage >= BAND_BOUNDARIES[i] && uVoltage < BAND_BOUNDARIES[i + 1]) {
                band = i;
                break;
            }
        }
        return band;
    }

    /**
     * 设置infoWindow的内容。
     *
     * @param marker
     */
    private void fillInfoWindow(Marker marker, View view) {
        // Relies on currentUser and currentLocation both having been set, by locateUser and
        // showLocation respectively, before the map asks for the info window.
        TextView tv = (TextView) view.findViewById(R.id.home_bubble_member_name);
        tv.setText(currentUser.getCardname());

        double dcelc = currentLocation.getElec();

        elecIcon = (ImageView) view.findViewById(R.id.home_bubble_elec);

        // Picks a battery image by voltage band. Below 3.45 shows elec, 3.45 to 3.5 shows elec1,
        // 3.5 to 3.6 shows elec2, 3.6 to 3.7 shows elec3, and 3.7 or more shows elec4. For
        // example, 3.55 falls in the third test and shows elec2.
        if (dcelc < ELEC_THRESHOLD_3_4) {
            elecIcon.setImageResource(R.drawable.elec);
        } else if (dcelc >= ELEC_THRESHOLD_3_4 && dcelc < ELEC_THRESHOLD_3_45) {
            elecIcon.setImageResource(R.drawable.elec);
        } else if (dcelc >= ELEC_THRESHOLD_3_45 && dcelc < ELEC_THRESHOLD_3_5) {
            elecIcon.setImageResource(R.drawable.elec1);
        } else if (dcelc >= ELEC_THRESHOLD_3_5 && dcelc < ELEC_THRESHOLD_3_6) {
            elecIcon.setImageResource(R.drawable.elec2);
        } else if (dcelc >= ELEC_THRESHOLD_3_6 && dcelc < ELEC_THRESHOLD_3_7) {
            elecIcon.setImageResource(R.drawable.elec3);
        } else if (dcelc >= ELEC_THRESHOLD_3_7 && dcelc < ELEC_THRESHOLD_3_9) {
            elecIcon.setImageResource(R.drawable.elec4);

        } else {
            elecIcon.setImageResource(R.drawable.elec4);
        }
        TextView timeTv = (TextView) view.findViewById(R.id.loctype);
        // dataType 1 is labelled GPS, 0 base station and 2 Wifi; any other value leaves the
        // layout's default text in place.
        if (currentLocation.getDataType() == 1) {
            timeTv.setText("定位：GPS");
        } else if (currentLocation.getDataType() == 0) {
            timeTv.setText("定位：基站");
        } else if (currentLocation.getDataType() == 2) {
            timeTv.setText("定位：Wifi");
        }


        TextView uptimeTV = (TextView) view.findViewById(R.id.home_bubble_update_time);
        uptimeTV.setText(currentLocation.getTime());

        // The call button is inside the info window, so each freshly inflated window gets its own
        // listener that dials the current student.
        Button callbtn = (Button) view.findViewById(R.id.infowindow_callbtn);
        callbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callCurrentUser();
            }
        });
        Log.d("tag", currentUser.getCardname() + "," + currentLocation.getTime() + "," + currentLocation.getElec());
    }

    /**
     * 在地图上显示定位信息
     *
     * @param info
     * @param isUserClick
     */
    private void showLocation(String tag, LocInfoBean info,
                              boolean isUserClick) {

        // Stored before the coordinates are converted, so the info window reads the raw response
        // fields, not the converted position.
        currentLocation = info;
        LatLng gps_p;

        Log.d("info", "info>>>>lat:" + info.getLat() + "lon:" + info.getLon() + ",time:" + info.getTime() + ",dateType:" + info.getDataType() + ",elec:" + info.getElec());
        gps_p = new LatLng(info.getLat(), info.getLon());
        Log.d(TAG, "gps_p:>>>>>>>>>>" + gps_p);

        //判断数据是否是GPS定位  GPS数据就需要进行坐标的转换
        if (DateUtil2.toInt(info.getDataType()) == 1) {

            // Only fixes with dataType 1 are converted from GPS coordinates into the map's own
            // coordinate system; base-station and Wifi results are placed as received.
            CoordinateConverter converter = new CoordinateConverter(getApplicationContext());
            // CoordType.GPS 待转换坐标类型
            converter.from(CoordinateConverter.CoordType.GPS);
            // sourceLatLng待转换坐标点
            converter.coord(gps_p);
            // 执行转换操作
            gps_p = converter.convert();

            Log.d(TAG, "gaode_p:>>>>>>>>>" + gps_p);

        }

        // The position after any conversion is kept in currentLatLng for later use.
        currentLatLng = gps_p;


        if (markerOptions != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_ico));
            markerOptions.position(currentLatLng);
        }

        // Removes the previous marker before adding the new one, so at most one location marker is
        // on the map at a time.
        removeMarker();
        locationMarker = aMap.addMarker(markerOptions);


        // Centres on the student first and then sets zoom level 16, the same level onCreate and
        // onLocationChanged use.
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(currentLatLng));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));


        locationMarker.setTitle("");


    }

    /**
     * 显示工具栏面板
     */
    private void showToolsPanel(boolean show, PingAnTongUserTable userTable) {

        // Each call builds a new UserToolsBar for the given user and replaces any bar already in
        // the frame, so only one bar is ever shown.
        if (show) {
            UserToolsBar bar = new UserToolsBar(this, userTable);
            toolsBar.removeAllViews();
            toolsBar.addView(bar);
            this.toolsBar.setVisibility(View.VISIBLE);
        } else {
            this.toolsBar.setVisibility(View.GONE);
        }


    }

    /**
     * 读取intentExtras
     */
    private void readIntentExtras() {
        // Nothing changes when the activity is started without extras. Otherwise the sessionId
        // extra is applied through both ActivityHelper and UserDbUtil, and checkedId is passed to
        // ActivityHelper.
        if (this.getIntent().getExtras() != null) {
            String sessionId = this.getIntent().getExtras().getString("sessionId");
            ActivityHelper.changeSessionId(this, 14);
            UserDbUtil.updateSessionId(this, "14");
            ActivityHelper.changeSessionId(this, DateUtil2.parseInt(sessionId));
            UserDbUtil.updateSessionId(this, sessionId);
            ActivityHelper.setCheckedId((Context) this,
                    this.getIntent().getExtras().getInt("checkedId"));
        }
    }

    /**
     * 设置地图上的我的位置显示及定位源
     */
    private void setupMyLocation() {
        // Uses a custom dot icon with a fully transparent accuracy circle, since alpha 0 hides
        // both the stroke and the fill.
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // 自定义系统定位蓝点
        myLocationStyle
                .myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        // 自定义精度范围的圆形边框颜色
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));
        // 设置圆形的填充颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
        aMap.setMyLocationStyle(myLocationStyle);
        // Registering this activity as the location source and then enabling the my-location layer
        // makes the map call activate, which starts the device location client.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMyLocationEnabled(true);

        // Hides the built-in my-location and zoom buttons, so the camera only moves from code.
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
    }

    /**
     * 如果当前有marker,则先移除marker
     */
    private void removeMarker() {
        if (this.locationMarker != null) {
            this.locationMarker.remove();
        }
    }

    /**
     * 初始化所有界面元素,此方法会在setContentView之后调用
     */
    private void initViews() {
        // The title starts as the plain LBS title; locateUser later appends the selected student's
        // card name in parentheses.
        this.titleView = (TextView) this.findViewById(R.id.title);
        this.titleView.setText(this.getResources().getString(R.string.title_lbs));
        // Called after the title text is set and before the other views are looked up.
        super.initTitleBar();
        this.notifyButton = (ImageButton) this.findViewById(R.id.ib_meg_notify);
        this.notifyButton.setOnClickListener(clickListener);
        this.toolsBar = (FrameLayout) this.findViewById(R.id.toolsbar);


        ListView memberlistView = (ListView) this.findViewById(R.id.member_list_view);

        memberAdapter = new MemberListAdapter(this, memberlistView);

        memberlistView.setAdapter(memberAdapter);

        Button bt = (Button) this.findViewById(R.id.member_bt);
        membersLayout = (LinearLayout) findViewById(R.id.members_ly);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button toggles the member list by checking its current visibility and swaps
                // its own background to match the new state.
                if (membersLayout.getVisibility() == View.VISIBLE) {
                    setMembersVisible(false);
                    bt.setBackgroundResource(R.drawable.member_zoomin_normal);
                } else {
                    setMembersVisible(true);
                    bt.setBackgroundResource(R.drawable.member_zoomout_normal);
                }
            }
        });
    }

    /**
     * Registers this activity for all four map callbacks; onCreate calls it before any marker
     * exists, so the info-window adapter is in place before the first marker is added.
     */
    private void bindMapListeners() {
        this.aMap.setOnMapLoadedListener(this);
        this.aMap.setOnMarkerClickListener(this);
        this.aMap.setOnInfoWindowClickListener(this);
        this.aMap.setInfoWindowAdapter(this);
    }

    public void locateUser(final PingAnTongUserTable cuser) {

        this.currentUser = cuser;
        Log.d("debug", "getCurLocation: " + cuser.getCardid());

        // Hands the student's mobile number to LbsPhoneProvider before the location request is
        // sent.
        LbsPhoneProvider.getInstance().notifyPhone(this, cuser.getStumobile());

        String title = (this.getResources().getString(R.string.title_lbs) + "(" + cuser.getCardname() + ")");
        this.titleView.setText(title);

        // Removes the previous student's marker right away, so no old position stays visible while
        // the new request is pending.
        this.removeMarker();// 移除当前的marker
        // The request parameters are the student's card id and user id.
        Map<String, String> param = new ArrayMap<String, String>();

        param.put("cardId", cuser.getCardid());
        param.put("userId", cuser.getUserId());

        Log.d("debug", "param:" + param);

        Response.Listener<LocInfoBean> locationListener = new Response.Listener<LocInfoBean>() {

            @Override
            public void onResponse(LocInfoBean response) {
                handleLocation(response);
            }

            public void handleLocation(LocInfoBean info) {
                // The response is ignored while locationRequest is still null, that is, before
                // getLastLocInfo has returned the request object.
                if (locationRequest != null) {
                    Log.d(TAG, "request tag: " + locationRequest.getTag());
                    String tag = (String) locationRequest.getTag();
                    // Resets firstFix so the next successful device fix again moves the camera to
                    // the phone and updates the map's location dot.
                    firstFix = true;
                    showLocation(tag, info, true);
                }
            }
        };
        this.locationRequest = LbsHttpClient.getInstance().getLastLocInfo(this
                , param, this.localProcessor, locationListener, errorListener);

        // The tools bar is shown for the new student without waiting for the location response.
        showToolsPanel(true, cuser);
    }

    /**
     * Called by the map once setupMyLocation enables the location layer. The client is created
     * only when none exists, so repeated calls keep one client running.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        this.locationChangedListener = listener;
        if (this.locationClient == null) {
            this.locationClient = new AMapLocationClient(this.getApplicationContext());
            this.locationClient.setLocationListener(this);
            this.locationOption = new AMapLocationClientOption();
            // 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
            this.locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            this.locationOption.setNeedAddress(true);
            this.locationOption.setOnceLocation(false);
            this.locationOption.setWifiActiveScan(true);
            this.locationOption.setMockEnable(false);
            // Requests continuous updates every 2000 ms in high-accuracy mode with address lookup,
            // active Wifi scanning and mock locations turned off.
            this.locationOption.setInterval(2000);
            this.locationClient.setLocationOption(this.locationOption);

            // 启动定位
            this.locationClient.startLocation();
        }
    }


    /**
     * 拨打当前选中学生的电话
     */
    protected void callCurrentUser() {

        // A toast is shown instead of dialing when no student has been located yet.
        if (currentUser == null) {
            Toast.makeText(this, R.string.duliankahao_no_num, Toast.LENGTH_LONG).show();
        } else {

            String callPhone = currentUser.getStumobile();

            Intent callIntent = new Intent();
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user.
            callIntent.setAction(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + callPhone));
            startActivity(callIntent);

        }
    }

    /**
     * 设置成员列表是否可见
     *
     * @param GridViewIsVisible
     */
    public void setMembersVisible(boolean GridViewIsVisible) {
        // 根据传进来的值改变成员列表显示的状态
        if (GridViewIsVisible) {
            // Hiding uses INVISIBLE, so the member list keeps its space in the layout.
            membersLayout.setVisibility(View.VISIBLE);// 显示成员列表
        } else {
            // 隐藏成员列表
            membersLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops and destroys the client and clears both references, so a later activate builds a new
     * client from scratch.
     */
    @Override
    public void deactivate() {
        this.locationChangedListener = null;
        if (this.locationClient != null) {
            this.locationClient.stopLocation();
            this.locationClient.onDestroy();
        }

        this.locationClient = null;
    }

    /**
     * Returns null, so the info window comes entirely from getInfoWindow.
     */
    @Override
    public View getInfoContents(Marker arg0) {

        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A new bubble view is inflated on every call and filled from the current fields, so it
        // never shows stale data from an earlier marker.
        View infowindow = this.getLayoutInflater().inflate(R.layout.locinfo_bubble2, null);
        this.fillInfoWindow(marker, infowindow);

        return infowindow;
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle bundle) {
        // The content view must be set before findViewById, and mapView.onCreate must receive the
        // bundle before getMap is called.
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_lbs_new);
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(bundle);
        // getMap is only called when aMap is still null.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);

        // Listeners are bound before initViews and readIntentExtras.
        this.bindMapListeners();

        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        context = this;

        this.initViews();

        this.readIntentExtras();

        // The receiver is registered for the MODIFYPIC action, and any exception here is only
        // printed, so onCreate still completes.
        try {
            this.registerReceiver(this.modifyPicReceiver,
                    new IntentFilter("com.meijiale.macyandlarry.activity.MODIFYPIC"));

        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

        // Unregisters the receiver that onCreate registered.
        this.unregisterReceiver(this.modifyPicReceiver);

    }

    @Override
    public void onInfoWindowClick(Marker arg0) {

        // Clicking an open info window closes it.
        if (arg0.isInfoWindowShown()) {
            arg0.hideInfoWindow();
        }

    }

    /**
     * 定位结果回调
     *
     * @param amapLocation
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Null results are ignored, and error code 0 means the fix succeeded.
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                //定位成功回调信息，设置相关消息
                amapLocation.getLocationType();
                amapLocation.getLatitude(); //获取纬度
                amapLocation.getLongitude();//获取经度
                amapLocation.getAccuracy();  //获取精度信息

                // Only the first success after firstFix is set moves the camera and passes the fix
                // to the map's listener; later fixes do nothing until locateUser's response
                // handler sets firstFix again.
                if (firstFix) {
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(
                            new LatLng(amapLocation.getLatitude(),
                                    amapLocation.getLongitude())));
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
                    locationChangedListener.onLocationChanged(amapLocation);
                    firstFix = false;
                }

            } else {
                //显示错误信息errInfo
                Log.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
                // Only the first failure creates and shows the toast, because later failures find
                // the static field already set.
                if (AGDLbsActivity.locationErrorToast == null) {
                    AGDLbsActivity.locationErrorToast = Toast.makeText(this.getApplicationContext(), "定位失败", Toast.LENGTH_SHORT);
                    AGDLbsActivity.locationErrorToast.show();
                }
            }
        }

    }

    @Override
    public void onMapLoaded() {

    }

    /**
     * 处理标志点的点击
     *
     * @param arg0
     */
    @Override
    public boolean onMarkerClick(Marker arg0) {

        // Returning false lets the map apply its default marker-click handling.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each lifecycle step is forwarded to the MapView, as the map library requires.
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // 读取本地用户信息
        ArrayList<PingAnTongUserTable> users = LocalUserStore.getInstance().loadUsers(AGDLbsActivity.this);
        // An empty or missing user list leaves the map without a student marker.
        if (null != users && users.size() != 0) {
            PingAnTongUserTable target = users.get(0);
            for (PingAnTongUserTable userTable : users) {
                // The matching stored user is located, falling back to the first user when none
                // matches. UserCache.getStudentNumber() must not be null here.
                if (UserCache.getStudentNumber().equals(userTable.getStuCode())) {
                    target = userTable;
                    break;
                }
            }
            // Runs on every resume, so returning to this screen sends a new location request for
            // the chosen user.
            locateUser(target);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView save its own state into the same bundle that onCreate later passes back
        // to mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

}
