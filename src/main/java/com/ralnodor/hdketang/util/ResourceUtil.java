/*
 * Static helpers that look up a string, pixel dimension, drawable, color or color state list
 * through the given context's Resources, each returning the matching Resources result unchanged.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public class ResourceUtil {
    public static String getString(Context context, int id) {
        return context.getResources().getString(id);
    }

    public static int getDimenPixelOffset(Context context, int id) {
        // getDimensionPixelOffset drops the fraction of the scaled size, so 10.7 px becomes 10.
        return context.getResources().getDimensionPixelOffset(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getResources().getDrawable(id);
    }

    public static int getColor(Context context, int id) {
        return context.getResources().getColor(id);
    }

    public static ColorStateList getColorStateList(Context context, int id) {
        return context.getResources().getColorStateList(id);
    }

}
