/*
 * Stores a single phone number under one key in a private SharedPreferences file. savePhoneNumber
 * either writes the key or removes it. notifyPhone saves only non-empty numbers, and
 * getPhoneNumber returns null when the key is absent.
 */
package com.valrivel.lbs.common.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 当前查看的学生卡（读联卡）手机号，存在 SharedPreferences 里：
 * 编辑页面保存、地图页面切换学生时更新，设置页面与请求读取。
 */
public class LbsPhoneProvider {
    private static final String PREFS = "lbs_phone";
    private static final String KEY_MOBILE = "student_mobile";
    private static final LbsPhoneProvider INSTANCE = new LbsPhoneProvider();

    private LbsPhoneProvider() {
    }

    public static LbsPhoneProvider getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs(Context context) {
        // The application context is used, so any Context the caller passes opens the same
        // "lbs_phone" file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 保存的号码；不知道号码（从未保存）时为 null。
     */
    public String getPhoneNumber(Context context) {
        return prefs(context).getString(KEY_MOBILE, null);
    }

    /**
     * 保存号码；null 或空串表示不再知道号码。
     */
    public void savePhoneNumber(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            // An empty number removes the key rather than storing "", so getPhoneNumber returns
            // null afterwards. commit writes synchronously before returning.
            prefs(context).edit().remove(KEY_MOBILE).commit();
        } else {
            prefs(context).edit().putString(KEY_MOBILE, number).commit();
        }
    }

    /**
     * 地图页面选中一个学生时告知其手机号。学生没有登记号码时保留原来保存的号码。
     */
    public void notifyPhone(Context context, String number) {
        // A null or empty number is ignored, so the last saved number survives.
        if (!TextUtils.isEmpty(number)) {
            savePhoneNumber(context, number);
        }
    }
}
