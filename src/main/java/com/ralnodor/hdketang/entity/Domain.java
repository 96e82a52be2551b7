/*
 * Holds one area's identity (code, id and name) and a set of URL strings as a serializable bean
 * that is filled through setters. hasNull inspects every non-synthetic declared field by
 * reflection, so any field added to the class is covered by that check without changing the
 * method.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;
import java.lang.reflect.Field;

public class Domain implements Serializable {
    /**
     * Keeps the serialized form compatible while the field set stays the same. hasNull also reads
     * this static field, but as a boxed 1 it never counts as empty.
     */
    private static final long serialVersionUID = 1L;
    /**
     * All the string fields below are stored without validation and stay null until their setter
     * is called, which hasNull reports as missing.
     */
    private String api_url;
    private String areaCode;
    private String areaId;
    private String areaName;
    private String cms_url;
    private String eng_url;
    private String gl_url;
    private String hdxx_url;
    private String lcs_url;
    private String lp_url;
    private String pat_url;
    private String pls_url;
    private String sso_url;
    private String tms_url;
    private String tqms_url;
    private String upload_url;// 文件上传
    private String wk_url;

    public String getApi_url() {
        return api_url;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getCms_url() {
        return cms_url;
    }

    public String getEng_url() {
        return eng_url;
    }

    public String getGl_url() {
        return gl_url;
    }

    public String getHdxx_url() {
        return hdxx_url;
    }

    public String getLcs_url() {
        return lcs_url;
    }

    public String getLp_url() {
        return lp_url;
    }

    public String getPat_url() {
        return pat_url;
    }

    public String getPls_url() {
        return pls_url;
    }

    public String getSso_url() {
        return sso_url;
    }

    public String getTms_url() {
        return tms_url;
    }

    public String getTqms_url() {
        return tqms_url;
    }

    public String getUpload_url() {
        return upload_url;
    }

    public String getWk_url() {
        return wk_url;
    }

    /**
     * 判断是否有空值
     *
     * @return true 有空值 false 无空值
     */
    public boolean hasNull() {
        // Starts true so that the early return inside the loop reports a missing value. The final
        // return false is reached only when no field was null or empty.
        boolean hasNull = true;
        // getDeclaredFields returns the private and static fields of this class only, not
        // inherited ones, so the static serialVersionUID is visited as well.
        Field[] fields = getClass().getDeclaredFields();
        for (Field field : fields) {
            // Needed because every field is private; without it field.get would throw
            // IllegalAccessException.
            field.setAccessible(true);
            Object obj;
            try {
                if (!field.isSynthetic()) {// 排除编译器生成的字段
                    // For a static field such as serialVersionUID, get ignores the instance and
                    // returns the class value.
                    obj = field.get(this);
                    // Stops at the first field that is null or equal to the empty string. For
                    // example, with only areaName unset the method returns true whatever the later
                    // fields hold.
                    if (obj == null || obj.equals("")) {
                        return hasNull;
                    }
                }
            } catch (Exception e) {
                // A field that cannot be read is printed and skipped, so it counts as filled
                // rather than missing.
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Setters store the value exactly as given, with no trimming or checks, so an empty string
     * here still makes hasNull return true.
     */
    public void setApi_url(String api_url) {
        this.api_url = api_url;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public void setCms_url(String cms_url) {
        this.cms_url = cms_url;
    }

    public void setEng_url(String eng_url) {
        this.eng_url = eng_url;
    }

    public void setGl_url(String gl_url) {
        this.gl_url = gl_url;
    }

    public void setHdxx_url(String hdxx_url) {
        this.hdxx_url = hdxx_url;
    }

    public void setLcs_url(String lcs_url) {
        this.lcs_url = lcs_url;
    }

    public void setLp_url(String lp_url) {
        this.lp_url = lp_url;
    }

    public void setPat_url(String pat_url) {
        this.pat_url = pat_url;
    }

    public void setPls_url(String pls_url) {
        this.pls_url = pls_url;
    }

    public void setSso_url(String sso_url) {
        this.sso_url = sso_url;
    }

    public void setTms_url(String tms_url) {
        this.tms_url = tms_url;
    }

    public void setTqms_url(String tqms_url) {
        this.tqms_url = tqms_url;
    }

    public void setUpload_url(String upload_url) {
        this.upload_url = upload_url;
    }

    public void setWk_url(String wk_url) {
        this.wk_url = wk_url;
    }

}
