/*
 * Provides a device id for each install, a cookie-ready device description, and a reset after a
 * forced logout. getDeviceId uses ANDROID_ID when it is usable, else a random id kept in the
 * private device_util preferences. reset clears users and releases the database, then cancels
 * notifications, each in its own try so one failure does not skip the other.
 */
package com.ralnodor.hdketang.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.ralnodor.hdketang.database.AppDatabase;

import java.util.UUID;

/**
 * 设备标识与设备信息
 */
public class DeviceUtil {
    private static final String PREFS = "device_util";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * 设备标识（登录与接口的 device_identifier）：ANDROID_ID；取不到时用首次生成并保存的 UUID，
     * so the same install always reports the same id.
     */
    public static String getDeviceId(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String id = null;
        try {
            id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty ANDROID_ID, or this one fixed value, counts as unusable and falls through to
        // the stored id.
        if (!TextUtils.isEmpty(id) && !"9774d56d682e549c".equals(id)) {
            return id;
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(id)) {
            // Without dashes the UUID is 32 hex characters; apply saves it in the background, and
            // the new id is returned at once.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * 设备信息（网页 Cookie deviceInfo）：品牌_型号_Android版本，空白换成下划线，如
     * Xiaomi_MI_8_Android9.
     */
    public static String getDeviceInfo() {
        String info = Build.BRAND + "_" + Build.MODEL + "_Android" + Build.VERSION.RELEASE;
        // Each run of whitespace, semicolons, commas or equals signs becomes one underscore, so
        // "MI 8" gives MI_8.
        return info.replaceAll("[\\s;,=]+", "_");
    }

    /**
     * 被迫下线后复位：清除当前登录用户(关闭他的数据库)与通知栏消息，下次启动回到登录页
     */
    public static void reset(Activity activity) {
        try {
            UserDbUtil.clearUsers(activity);
            // the next account opens a database of its own (OrmHelper), as after a logout
            AppDatabase.getInstance(activity).release(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
