/*
 * Builds the bottom navigation bar from one fixed layout and sends taps on its chat, track,
 * attendance and settings items to their screens. The constructor inflates the layout into this
 * LinearLayout and registers one shared listener on the four items. The listener dispatches on the
 * view id and starts an activity that receives the user record under the "student" key. The
 * attendance item is the exception: it receives only a built URL.
 */
package com.valrivel.lbs.ui.bottombar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.UXinPublicWebActivity;
import com.ralnodor.hdketang.util.UrlBuilder;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.ui.activity.ChatToChildDetailActivity;
import com.valrivel.lbs.ui.activity.GDTracksActivity;
import com.valrivel.lbs.ui.activity.PeiQiSettingMoreActivity;

public class PeiQiBottomBar extends LinearLayout {
    private static final String TAG = "BottomBar";
    private Context context;
    private PingAnTongUserTable user;

    public PeiQiBottomBar(Context context, PingAnTongUserTable user) {
        super(context);
        this.context = context;
        this.user = user;

        View bottomBar = null;
        // There is no card-type branch here, so the peiqi layout must contain all four ids; the
        // findViewById results are used unchecked.
        bottomBar = LayoutInflater.from(context).inflate(R.layout.peiqi, this);
        bottomBar.findViewById(R.id.nav_track).setOnClickListener(clickListener);
        bottomBar.findViewById(R.id.nav_attendance).setOnClickListener(clickListener);
        bottomBar.findViewById(R.id.nav_settings).setOnClickListener(clickListener);
        bottomBar.findViewById(R.id.nav_chat).setOnClickListener(clickListener);
    }

    /**
     * Initialized before the constructor body runs, so it is ready when attached; it reads the
     * user field at tap time.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nav_chat:
                {
                    Intent intent = new Intent(context, ChatToChildDetailActivity.class);
                    // Puts the user directly on the intent rather than through a Bundle, under the
                    // same "student" key that the track and settings cases use.
                    intent.putExtra("student", user);
                    context.startActivity(intent);
                } break;
                case R.id.nav_track: {
                    // Logs the item's clickable state at debug level before opening the track
                    // screen; the tag is the literal expression text, not TAG.
                    Log.d("v.isClickable()", "" + v.isClickable());
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("student", user);
                    intent.setClass(context, GDTracksActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } break;
                case R.id.nav_attendance: {
                    Intent intent = new Intent(context, UXinPublicWebActivity.class);
                    // Same URL request as the attendance item of the card-type bar: fixed argument
                    // 4, null third argument, passed as the "url" extra.
                    String urlPrefix = UrlBuilder.buildUrl(context, 4, null);
                    intent.putExtra("url", urlPrefix);
                    context.startActivity(intent);
                } break;
                case R.id.nav_settings: {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("student", user);

                    Intent intent = new Intent(context, PeiQiSettingMoreActivity.class);
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                } break;

                // Any other id only logs an error naming the view and starts nothing.
                default:
                    Log.e(TAG, "not support: " + v);
                    break;
            }
        }

    };
}
