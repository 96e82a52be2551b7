/*
 * UxinVersion describes an app release, with download, intro and release URLs and version numbers.
 * The constructor stores the current user from UserDbUtil, and the intro and release getters pick
 * a teacher or parents page from that user's role. It is Serializable, and the stored User is
 * serialized with it.
 */
package com.ralnodor.hdketang.entity;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.util.UserDbUtil;

import java.io.Serializable;

public class UxinVersion implements Serializable {

    /**
     * A fixed id, so serialization does not compute one from the class's shape.
     */
    private static final long serialVersionUID = 1L;

    private String download_url;

    /**
     * Set once in the constructor; a later change of the current user is not seen by this
     * instance.
     */
    private User user;

    private String intro_url;

    public boolean hasNewVersion;

    private String release_url;

    private int version_id;

    private String version_no;

    public String getDownload_url() {

        return download_url;
    }

    /**
     * Appends the page name to a stored prefix, so intro_url "x/" gives "x/teacher.html" for a
     * teacher and "x/parents.html" for anyone else, including no user.
     */
    public String getIntro_Url() {
        if (this.user != null && this.user.isTeacher()) {
            return this.intro_url + "teacher.html";
        } else {
            return this.intro_url + "parents.html";
        }
    }

    /**
     * Chooses the page name the same way as getIntro_Url, from release_url.
     */
    public String getRelease_url() {

        if (this.user != null && this.user.isTeacher()) {
            return this.release_url + "teacher.html";
        } else {
            return this.release_url + "parents.html";
        }
    }

    public int getVersion_id() {

        return version_id;
    }

    public String getVersion_no() {

        return version_no;
    }

    public void setDownload_url(String download_url) {

        this.download_url = download_url;
    }

    /**
     * Stores only the prefix; getIntro_Url adds the role page name when read.
     */
    public void setIntro_Url(String intro_url) {

        this.intro_url = intro_url;
    }

    public void setRelease_url(String release_url) {

        this.release_url = release_url;
    }

    public void setVersion_id(int version_id) {

        this.version_id = version_id;
    }

    public void setVersion_no(String version_no) {

        this.version_no = version_no;
    }

    /**
     * Reads the current user through the application context, so a version object cannot be built
     * before the application has a context.
     */
    public UxinVersion() {
        user = UserDbUtil.getCurrentUser(UxinApplication.getContext());
    }
}
