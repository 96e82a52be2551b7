/*
 * Describes one message attachment whose type code marks it as picture, audio or other. The
 * picture accessors read or write URLs only when the type is picture; otherwise getters return an
 * empty string and setters do nothing. The type must therefore be set before URLs are assigned
 * through them.
 */
package com.ralnodor.hdketang.entity;

import android.text.TextUtils;

import java.io.Serializable;

public class AttachDescription implements Serializable {

    public String source_url;
    public String type;

    public String thumb_url;//小图的url
    public String duration;
    public int pos;
    public boolean isAdd = false;

    public String getDuration() {
        return this.duration;
    }

    public void setAudioImgUrl(String inUrl) {
        this.source_url = inUrl;
    }

    public void setDuration(String inDuration) {
        this.duration = inDuration;
    }

    /**
     * Codes compared against the type field; a null or unknown type matches none of them, so isPic
     * and isAudio both return false.
     */
    public class AttachType {
        public final static String PICTURE = "1001";
        public final static String AUDIO = "1002";
        public final static String OTHER = "1003";
    }

    public String getSourseImgUrl() {
        if (AttachType.PICTURE.equals(type)) {
            return source_url;
        }
        return "";
    }

    /**
     * Ignored unless type is already PICTURE; setAudioImgUrl writes the same source_url field
     * whatever the type.
     */
    public void setSourseImgUrl(String inUrl) {
        if (AttachType.PICTURE.equals(type)) {
            this.source_url = inUrl;
        }
    }

    public String getThumbImgUrl() {
        if (AttachType.PICTURE.equals(type)) {
            return thumb_url;
        }
        return "";
    }

    public void setThumbImgUrl(String inUrl) {
        if (AttachType.PICTURE.equals(type)) {
            this.thumb_url = inUrl;
        }
    }

    //是否是网络文件
    public boolean isNetFile() {
        // Example: "/cache/a.jpg" gives true, while null or "" (through TextUtils.isEmpty) and
        // "/data/a.jpg" give false.
        return !TextUtils.isEmpty(source_url) && source_url.startsWith("/cache");
    }

    public boolean isAudio() {
        return AttachType.AUDIO.equals(type);
    }

    public boolean isPic() {
        return AttachType.PICTURE.equals(type);
    }
}
