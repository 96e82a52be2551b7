/*
 * Holds the outcome of a single sign-on login: school and area details, flags, the token and
 * cookie, an error text and the classes. createdTime is the base for isExpired, which treats the
 * data as valid until the midnight that follows its creation day in the device's default time
 * zone.
 */
package com.ralnodor.hdketang.entity;

import java.util.Calendar;
import java.util.List;

public class SSOAuthInfo {

    public List<SSOClassInfo> schoolClasses;

    private AreaInfoEntity areaInfo;
    private String authFlg;
    private String regFlg;

    private String schoolName;
    private String schoolId;

    private String ut;
    private String cookie;
    private String error;

    public String headPhoto;
    public long createdTime;



    public AreaInfoEntity getAreaInfo() {
        return areaInfo;
    }

    public String getAuthFlg() {
        return authFlg;
    }

    public String getCookie() {
        return cookie;
    }

    public String getError() {
        return error;
    }

    public String getRegFlg() {
        return regFlg;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getUt() {
        return ut;
    }

    /**
     * 判断是否已经过期
     *
     * @return 已经过期则返回true，否则返回false
     */
    public boolean isExpired() {
        // Moves createdTime to the next day and sets AM_PM and HOUR to 0 to reach midnight. For
        // example, data created at 15:30 yields a limit of 00:00:00 the next day, and only a time
        // after that returns true.
        Calendar now = Calendar.getInstance();
        long current = now.getTimeInMillis();

        now.setTimeInMillis(createdTime);
        now.add(Calendar.DAY_OF_MONTH, 1);
        now.set(Calendar.AM_PM, 0);
        now.set(Calendar.HOUR, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);

        long next = now.getTimeInMillis();

        return current > next;
    }

    public void setAreaInfo(AreaInfoEntity areaInfo) {
        this.areaInfo = areaInfo;
    }

    public void setAuthFlg(String authFlg) {
        this.authFlg = authFlg;
    }

    public void setCookie(String ut) {
        // Stores the cookie as "ut=" plus the token and also saves the bare token through setUt,
        // so getCookie and getUt stay consistent.
        cookie = "ut=" + ut;

        // 设置token
        setUt(ut);
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setRegFlg(String regFlg) {
        this.regFlg = regFlg;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setUt(String ut) {
        this.ut = ut;
    }

}
