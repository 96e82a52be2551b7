/*
 * Describes one favourited resource for a user: who saved it, which resource it is (id, title,
 * type, form, menu code and school), and the type and date of the save. Values arrive either all
 * at once through the twelve-argument constructor or field by field through setters.
 */
package com.ralnodor.hdketang.entity;

public class FavoriteOnline {
    private String id;
    private String userCode;
    private String userName;
    private String desc;
    private String menuCode;
    private String resForm;
    private String resId;
    private String resTitle;
    private String resType;
    /**
     * resType, schoolCode, shouCangType and shouCangDate have getters but no setters. They can
     * only be given through the full constructor and stay null after the no-argument one.
     */
    private String schoolCode;
    private String shouCangType;
    private String shouCangDate;

    public FavoriteOnline() {
    }

    /**
     * Assigns each argument to the field of the same name without any checks. The arguments follow
     * the field declaration order, and because all twelve are strings, a swapped pair still
     * compiles.
     */
    public FavoriteOnline(String id, String userCode, String userName, String desc, String menuCode,
                          String resForm, String resId, String resTitle, String resType, String schoolCode,
                          String shouCangType, String shouCangDate) {
        super();
        this.id = id;
        this.userCode = userCode;
        this.userName = userName;
        this.desc = desc;
        this.menuCode = menuCode;
        this.resForm = resForm;
        this.resId = resId;
        this.resTitle = resTitle;
        this.resType = resType;
        this.schoolCode = schoolCode;
        this.shouCangType = shouCangType;
        this.shouCangDate = shouCangDate;

    }

    public String getDesc() {
        return desc;
    }

    public String getId() {
        return id;
    }

    public String getMenuCode() {
        return menuCode;
    }

    public String getResForm() {
        return resForm;
    }

    public String getResId() {
        return resId;
    }

    public String getResTitle() {
        return resTitle;
    }

    public String getResType() {
        return resType;
    }

    public String getSchoolCode() {
        return schoolCode;
    }

    public String getShouCangDate() {
        return shouCangDate;
    }

    public String getShouCangType() {
        return shouCangType;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getUserName() {
        return userName;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public void setResForm(String resForm) {
        this.resForm = resForm;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public void setResTitle(String resTitle) {
        this.resTitle = resTitle;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
