/*
 * Carries the data for showing one notification: icons, title, text, the intent or target
 * activity, and a session id. The constructor stamps when with the current time in milliseconds.
 */
package com.ralnodor.hdketang.entity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

public class NotifyItem {
    public long when;
    public int smailIcon;
    public String title;
    public String content;
    public Intent localIntent;
    public String sessionId;
    public int checkedId;
    public Class<? extends Activity> targetClazz;
    public Bitmap largeIcon;

    public NotifyItem() {
        when = System.currentTimeMillis();
    }
}
