/*
 * Converts an audio clip's length in milliseconds into a whole-second label clamped to the range 1
 * to 180 seconds. The length is either measured by opening the URI with MediaPlayer or passed in
 * by the caller. Both formatters first round to one decimal with BigDecimal HALF_UP, then to a
 * whole number with Math.rint.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.math.BigDecimal;

public class AudioDurationUtil {
    /**
     * 获取音频时长文本，以秒为单位
     */
    public static String formatDurationLabel(Context context, String uri) {

        String strDuration = "";
        try {
            double iDuration = (getAudioDuration(context, uri) / (double) 1000);
            BigDecimal bd = new BigDecimal(iDuration);

            bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
            double ret = bd.doubleValue();
            // A result of 0 yields an empty label. getAudioDuration returns 0 when the file cannot
            // be opened.
            if (ret <= 0.0) {
                return strDuration;
            }

            // Anything under one second, for example 400 ms, is shown as 1''. The upper cap uses
            // Math.ceil, so 179,100 ms (179.1) already shows 180''.
            if (ret < 1.0) {
                strDuration = "1''";
            } else if (Math.ceil(ret) >= 180.0) {
                strDuration = "180''";
            } else {
                // Math.rint rounds halves to the even neighbour, so 2500 ms gives 2.5 and then
                // 2''. By contrast, 3500 ms gives 4''.
                int l = (int) Math.rint(ret);
                strDuration = l + "''";
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strDuration;

    }

    /**
     * 获取音频文件时长
     *
     * @return 时长 ms为单位
     */
    public static int getAudioDuration(Context context, String uri) {
        MediaPlayer mp = null;
        int duration = 0;
        try {
            // MediaPlayer.create returns null when the URI cannot be prepared, so getDuration then
            // throws. The catch turns that into a result of 0, and finally releases any player
            // that was built.
            mp = MediaPlayer.create(context, Uri.parse(uri));
            duration = mp.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mp != null) {
                mp.release();
            }
        }

        return duration;
    }

    public static String formatDurationSeconds(int duration) {
        String strDuration = "";
        double iDuration = (duration / (double) 1000);
        BigDecimal bd = new BigDecimal(iDuration);
        try {
            bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
            double ret = bd.doubleValue();
            // Unlike formatDurationLabel, only negative values give an empty string here, so 0 ms
            // comes out as "1".
            if (ret < 0) {
                return strDuration;
            }

            if (ret < 1.0) {
                strDuration = "1";
            } else if (Math.ceil(ret) >= 180.0) {
                strDuration = "180";
            } else {
                int l = (int) Math.rint(ret);
                strDuration = l + "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strDuration;
    }
}
