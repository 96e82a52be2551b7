/*
 * Map screen that shows one student card's current position and lets the parent switch cards, read
 * messages and dial the student. onCreate sets up the map and its bubble callbacks and registers
 * the new-message receiver. Each onResume picks a stored card and hands it to locateUser, which
 * sends the location request and rebuilds the title and tools bar. The answer goes to showLocation
 * only if it is still for the displayed card. currentUser, currentLocation and locationMarker are
 * shared by the request callback, the bubble and the dial action.
 */
package com.valrivel.lbs.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.util.UserCache;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.lbs.common.data.LbsPhoneProvider;
import com.valrivel.lbs.data.local.LocalUserStore;
import com.valrivel.lbs.datafactory.bean.LocInfoBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.http.LbsRequest;
import com.valrivel.lbs.ui.adapter.MemberListAdapter;
import com.valrivel.lbs.ui.view.UserToolsBar;

import java.util.ArrayList;
import java.util.Map;

/**
 * 学生位置界面（北斗卡，卡类型 2）：在地图上显示学生卡的实时位置（/lbs/v1/location/current），
 * 成员列表切换学生，气泡里显示电量、定位方式与时间并可拨打学生电话，底部是该卡的工具栏。
 */
public class GDLbsActivity extends BaseActivity implements AMap.InfoWindowAdapter,
        AMap.OnInfoWindowClickListener, AMap.OnMarkerClickListener {

    private static final String TAG = "GDLbsActivity";
    /** Broadcast sent when a new setting result or notice was stored. */
    private static final String ACTION_NEW_MESSAGE = "com.meijiale.macyandlarry.activity.MODIFYPIC";
    /**
     * Applied at start and again after each new fix, so a zoom the user picked is reset whenever a
     * location arrives.
     */
    private static final float ZOOM = 16;

    private MapView mapView;
    private AMap aMap;
    private TextView titleView;
    private ImageButton notifyButton;
    private FrameLayout toolsBar;
    private LinearLayout membersLayout;
    private MemberListAdapter memberAdapter;

    /**
     * The card now on screen. locateUser sets it, and the response check, bubble, dial action and
     * notify button read it.
     */
    private PingAnTongUserTable currentUser;
    /**
     * Last fix drawn, read by the bubble; locateUser removes the marker but leaves this value in
     * place.
     */
    private LocInfoBean currentLocation;
    /**
     * At most one marker exists, because both locateUser and showLocation remove the old one
     * before a new one is added.
     */
    private Marker locationMarker;
    /**
     * Request from the latest locateUser call; earlier requests may still answer, and the
     * listener's card-id check drops those answers.
     */
    private LbsRequest<LocInfoBean> locationRequest;

    /**
     * Switches the notify button to its unread icon on each new-message broadcast; clicking the
     * button switches it back.
     */
    private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyButton.setBackgroundResource(R.drawable.alert_ico2);
        }
    };

    private final LocalProcessor<LocInfoBean> localProcessor = new LocalProcessor<LocInfoBean>() {
        @Override
        public void save2Local(Context ctx, LocInfoBean obj) {
        }
    };

    /**
     * Shared by every location request; it shows ErrorHelper's message as a long toast and leaves
     * the map as it was.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(GDLbsActivity.this, ErrorHelper.getErrorMessage(GDLbsActivity.this, error),
                    Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_lbs_new);
        mapView = (MapView) findViewById(R.id.mapView);
        // The MapView must get onCreate with the saved bundle before getMap is called; each later
        // lifecycle callback below is forwarded to it as well.
        mapView.onCreate(bundle);
        aMap = mapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        aMap.setInfoWindowAdapter(this);
        // Sets the starting zoom before any fix arrives.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(ZOOM));
        initViews();
        // A failed registration is logged and ignored so the screen still opens; onDestroy wraps
        // unregistering the same way.
        try {
            registerReceiver(newMessageReceiver, new IntentFilter(ACTION_NEW_MESSAGE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the views and wires the buttons. onResume and locateUser rely on titleView,
     * memberAdapter and toolsBar being set, so this must run in onCreate first.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getResources().getString(R.string.title_lbs));
        initTitleBar();
        notifyButton = (ImageButton) findViewById(R.id.ib_meg_notify);
        notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the unread icon and passes currentUser as the student extra; it is null
                // until a card has been located.
                notifyButton.setBackgroundResource(R.drawable.alert_ico1);
                Intent intent = new Intent(GDLbsActivity.this, MessageNotifyActivity.class);
                intent.putExtra("student", currentUser);
                startActivity(intent);
            }
        });
        toolsBar = (FrameLayout) findViewById(R.id.toolsbar);
        ListView memberListView = (ListView) findViewById(R.id.member_list_view);
        memberAdapter = new MemberListAdapter(this, memberListView);
        memberListView.setAdapter(memberAdapter);
        membersLayout = (LinearLayout) findViewById(R.id.members_ly);
        final Button membersButton = (Button) findViewById(R.id.member_bt);
        membersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than VISIBLE counts as hidden. The icon shows zoom-out while the
                // list is open and zoom-in while it is closed.
                boolean show = membersLayout.getVisibility() != View.VISIBLE;
                setMembersVisible(show);
                membersButton.setBackgroundResource(show ? R.drawable.member_zoomout_normal
                        : R.drawable.member_zoomin_normal);
            }
        });
    }

    /**
     * 显示或隐藏成员列表。
     */
    public void setMembersVisible(boolean visible) {
        // INVISIBLE keeps the list's space in the layout instead of collapsing it as GONE would.
        membersLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 在地图上定位一个学生：请求它的实时位置，标题改为学生姓名，底部换成它的工具栏。
     */
    public void locateUser(PingAnTongUserTable user) {
        // currentUser is replaced before the request is sent, so an answer for a card chosen
        // earlier fails the check in onResponse.
        currentUser = user;
        LbsPhoneProvider.getInstance().notifyPhone(this, user.getStumobile());
        // If title_lbs reads T and the card name is X, the title becomes T(X); it is rebuilt from
        // the base string each time, so names never pile up.
        titleView.setText(getResources().getString(R.string.title_lbs) + "(" + user.getCardname() + ")");
        // The old student's marker goes at once, so the old position is not shown under the new
        // title while the request runs.
        if (locationMarker != null) {
            locationMarker.remove();
            locationMarker = null;
        }
        Map<String, String> params = new ArrayMap<String, String>();
        // Captured as a final local, so each listener remembers which card it asked about.
        final String cardId = user.getCardid();
        params.put("cardId", user.getCardid());
        params.put("userId", user.getUserId());
        Response.Listener<LocInfoBean> listener = new Response.Listener<LocInfoBean>() {
            @Override
            public void onResponse(LocInfoBean response) {
                // Answers for a student who is no longer shown are dropped.
                if (currentUser != null
                        && currentUser.getCardid() != null
                        && currentUser.getCardid().equals(cardId)) {
                    // Draws only the fix for the card still on screen.
                    showLocation(response);
                }
            }
        };
        // The answer comes back through listener and a failure through the shared errorListener;
        // localProcessor is passed along with them.
        locationRequest = LbsHttpClient.getInstance().getLocInfo(this, params, localProcessor,
                listener, errorListener);
        // Old views are removed first, so only one UserToolsBar, the one for this card, is ever
        // shown.
        toolsBar.removeAllViews();
        toolsBar.addView(new UserToolsBar(this, user));
        toolsBar.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the fix for the bubble, converts GPS points, swaps the marker and centers the camera
     * on the new position.
     */
    private void showLocation(LocInfoBean info) {
        currentLocation = info;
        LatLng position = new LatLng(info.getLat(), info.getLon());
        // GPS fixes are WGS-84 and are converted to the map's coordinates; base-station and Wifi
        // fixes already are.
        if (info.getDataType() == 1) {
            CoordinateConverter converter = new CoordinateConverter(getApplicationContext());
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(position);
            position = converter.convert();
        }
        // The field is reassigned just below, so removing the old marker here keeps exactly one on
        // the map.
        if (locationMarker != null) {
            locationMarker.remove();
        }
        MarkerOptions options = new MarkerOptions();
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_ico));
        options.position(position);
        locationMarker = aMap.addMarker(options);
        // The bubble content does not come from this title; getInfoWindow builds it from
        // currentUser and currentLocation.
        locationMarker.setTitle("");
        // Centers first, then zooms, so each new fix also resets the zoom to ZOOM.
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(position));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(ZOOM));
    }

    /** Battery icon for a voltage: below 3.45 V empty, then one step per band up to full at 3.7 V. */
    private static int elecIcon(double volts) {
        // Each boundary belongs to the higher band: 3.45 V gives elec1, and 3.7 V or more gives
        // elec4. For example, 3.55 V fails the first two tests and gives elec2.
        if (volts < 3.45) {
            return R.drawable.elec;
        } else if (volts < 3.5) {
            return R.drawable.elec1;
        } else if (volts < 3.6) {
            return R.drawable.elec2;
        } else if (volts < 3.7) {
            return R.drawable.elec3;
        }
        return R.drawable.elec4;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A new view is inflated on every call; if no card or fix is known yet, the unfilled
        // layout is returned.
        View view = getLayoutInflater().inflate(R.layout.locinfo_bubble2, null);
        if (currentUser == null || currentLocation == null) {
            return view;
        }
        ((TextView) view.findViewById(R.id.home_bubble_member_name)).setText(currentUser.getCardname());
        ((ImageView) view.findViewById(R.id.home_bubble_elec)).setImageResource(elecIcon(currentLocation.getElec()));
        TextView typeView = (TextView) view.findViewById(R.id.loctype);
        // A dataType other than 0, 1 or 2 leaves the type text as the layout default.
        if (currentLocation.getDataType() == 1) {
            typeView.setText("定位：GPS");
        } else if (currentLocation.getDataType() == 0) {
            typeView.setText("定位：基站");
        } else if (currentLocation.getDataType() == 2) {
            typeView.setText("定位：Wifi");
        }
        ((TextView) view.findViewById(R.id.home_bubble_update_time)).setText(currentLocation.getTime());
        // The student is read when the button is clicked, not when the bubble was built.
        view.findViewById(R.id.infowindow_callbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCurrentUser();
            }
        });
        return view;
    }

    /**
     * getInfoWindow always returns a view, which supplies the whole bubble, so no separate
     * contents are needed.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Tapping an open bubble closes it.
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map's default marker handling run, which opens the bubble.
        return false;
    }

    /**
     * 打开拨号界面，填好当前学生的手机号。
     */
    protected void callCurrentUser() {
        // With no student loaded, a toast is shown instead of opening the dialer.
        if (currentUser == null) {
            Toast.makeText(this, R.string.duliankahao_no_num, Toast.LENGTH_LONG).show();
            return;
        }
        // ACTION_DIAL only fills in the number; the user still has to place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + currentUser.getStumobile()));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, so a card is chosen and located again each time and
        // the position is refreshed.
        super.onResume();
        mapView.onResume();
        memberAdapter.reload();
        ArrayList<PingAnTongUserTable> users = LocalUserStore.getInstance().getUsers(this);
        // With no stored cards the map stays empty and currentUser keeps whatever it held before.
        if (users.isEmpty()) {
            Log.d(TAG, "no card stored for the current user");
            return;
        }
        // The student whose number is the logged-in student number is shown; otherwise the first
        // stored card.
        PingAnTongUserTable chosen = users.get(0);
        // Cards with stuCode A then B and a logged-in number B select B. A null number or no match
        // keeps the first card.
        String studentNumber = UserCache.getStudentNumber();
        for (PingAnTongUserTable user : users) {
            if (studentNumber != null && studentNumber.equals(user.getStuCode())) {
                chosen = user;
                break;
            }
        }
        locateUser(chosen);
    }

    @Override
    protected void onPause() {
        // Forwarded to the MapView, as the map requires for each lifecycle step.
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView store its own state in the same bundle it receives in onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which this catch logs and ignores.
        try {
            unregisterReceiver(newMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
