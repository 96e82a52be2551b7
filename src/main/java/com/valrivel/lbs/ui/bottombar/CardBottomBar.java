/*
 * Builds a bottom navigation bar whose layout depends on the user's card type and sends taps on
 * its four items to other screens. The constructor inflates the layout into this LinearLayout and
 * attaches one shared click listener to each item. The listener switches on the tapped view's id
 * and starts an activity. Every target except the attendance web page receives the user record as
 * a Serializable extra under "student"; attendance gets only a built URL.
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
import com.valrivel.lbs.ui.activity.GDTracksActivity;
import com.valrivel.lbs.ui.activity.PushHistoryActivity;
import com.valrivel.lbs.ui.activity.SettingMoreActivity;

public class CardBottomBar extends LinearLayout {
    private static final String TAG = "BottomBar";
    private Context context;
    /**
     * Read by the listener when a tap happens, so every screen receives the record passed to the
     * constructor.
     */
    private PingAnTongUserTable user;

    public CardBottomBar(Context context, PingAnTongUserTable user) {
        super(context);
        this.context = context;
        this.user = user;

        View bottomBar = null;
        // Card type 1 selects the doulian layout, and any other value, including 0, selects
        // beidou. Both layouts must define all four nav ids, because each findViewById result is
        // used without a null check.
        if (1 == user.getCardtype()) {
            // Inflating with a non-null root attaches the views to this bar and returns that root,
            // so bottomBar is this view itself.
            bottomBar = LayoutInflater.from(context).inflate(R.layout.doulian, this);
        } else {
            bottomBar = LayoutInflater.from(context).inflate(R.layout.beidou, this);
        }
        bottomBar.findViewById(R.id.nav_track).setOnClickListener(clickListener);
        bottomBar.findViewById(R.id.nav_attendance).setOnClickListener(clickListener);
        bottomBar.findViewById(R.id.nav_pushhistory).setOnClickListener(clickListener);
        bottomBar.findViewById(R.id.nav_settings).setOnClickListener(clickListener);
    }

    /**
     * Instance field initializers run before the constructor body, so this listener already exists
     * when the constructor registers it; one instance serves all four items.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nav_track: {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The track, push history and settings screens all receive the same record
                    // under the "student" key.
                    bundle.putSerializable("student", user);
                    intent.setClass(context, GDTracksActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } break;
                case R.id.nav_attendance: {
                    Intent intent = new Intent(context, UXinPublicWebActivity.class);
                    // The URL comes from UrlBuilder, called with the fixed argument 4 and a null
                    // third argument; no user data is attached to this intent.
                    String urlPrefix = UrlBuilder.buildUrl(context, 4, null);
                    intent.putExtra("url", urlPrefix);
                    context.startActivity(intent);
                } break;
                case R.id.nav_pushhistory: {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("student", user);

                    Intent intent = new Intent(context, PushHistoryActivity.class);
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                } break;
                case R.id.nav_settings: {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("student", user);

                    Intent intent = new Intent(context, SettingMoreActivity.class);
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                } break;

                // Ids without a case only log an error and open nothing.
                default:
                    Log.e(TAG, "not support: " + v);
                    break;
            }
        }

    };
}
