/*
 * User holds the signed-in account's profile, its session and four message sync markers, and it is
 * Serializable. Four of the sync getters turn a null value into "" and store it. The role checks
 * compare type with role strings from AppConfig. needNotifyBuy reads notifyBuy, where a missing
 * value also counts as needing the prompt.
 */
package com.ralnodor.hdketang.entity;

import com.ralnodor.hdketang.util.AppConfig;

import java.io.Serializable;

/**
 * 用户
 */
public class User implements ApplicationEntity, Serializable {

    /**
     * A fixed value means Java serialization uses this id instead of one computed from the class's
     * shape.
     */
    private static final long serialVersionUID = 1L;

    private String area_id;

    private Domain domain;

    private String flag_of_updating;

    private String gender;

    private String group_message_sync_at;
    private String header_image_url;

    @SuppressWarnings("unused")
    private String mobile;

    private String nickName;
    private String p2p_message_sync_at;

    private String password;

    @SuppressWarnings("unused")
    private String permissionLevel;

    private String public_message_sync_at;

    private String realName;

    @SuppressWarnings("unused")
    private String registerName;

    private String relation_account;

    private String school_id;

    private String school_no_msg_sync_at;

    private String send_record_sync_at;

    private String sessionId;

    @SuppressWarnings("unused")
    private String sign;

    private String subject;

    private String type;

    private String userId;

    private String verifyState;


    /**
     * needNotifyBuy treats null the same as "1".
     */
    public String notifyBuy; // 0 不购买，1 购买

    /**
     * Returns the same constant on every call.
     */
    @SuppressWarnings("unused")
    public static long getSerialversionuid() {

        return serialVersionUID;
    }

    public String getArea_id() {

        return area_id;
    }

    public Domain getDomain() {

        return domain;
    }

    public String getFlag_of_updating() {

        return flag_of_updating;
    }

    public String getGender() {

        return gender;
    }

    /**
     * Stores "" back into the field, so later reads and serialized copies hold "" rather than
     * null.
     */
    public String getGroup_message_sync_at() {
        if (group_message_sync_at == null) {
            group_message_sync_at = "";
        }
        return group_message_sync_at;
    }

    public String getHeader_image_url() {

        return header_image_url;
    }

    public String getMobile() {

        return mobile;
    }

    public String getNickName() {

        return nickName;
    }

    /**
     * Turns null into "" and stores it, the same as the group sync getter.
     */
    public String getP2p_message_sync_at() {
        if (p2p_message_sync_at == null) {
            p2p_message_sync_at = "";
        }
        return p2p_message_sync_at;
    }

    @SuppressWarnings("unused")
    public String getPassword() {

        return password;
    }

    public String getPermissionLevel() {

        return permissionLevel;
    }

    /**
     * Turns null into "" and stores it, so callers can concatenate or compare without a null
     * check.
     */
    public String getPublic_message_sync_at() {
        if (public_message_sync_at == null) {
            public_message_sync_at = "";
        }
        return public_message_sync_at;
    }

    public String getRealName() {

        return realName;
    }

    @SuppressWarnings("unused")
    public String getRegisterName() {

        return registerName;
    }

    public String getRelation_account() {

        return relation_account;
    }

    public String getSchool_id() {

        return school_id;
    }

    /**
     * Unlike the other sync markers, this one is returned as stored and may be null.
     */
    public String getSchool_no_msg_sync_at() {

        return school_no_msg_sync_at;
    }

    public String getSend_record_sync_at() {

        // Turns null into "" and stores it, the same as the other message sync getters.
        if (send_record_sync_at == null) {
            send_record_sync_at = "";
        }
        return send_record_sync_at;
    }

    public String getSessionId() {

        return sessionId;
    }

    @SuppressWarnings("unused")
    public String getSign() {

        return sign;
    }

    public String getSubject() {

        return subject;
    }

    public String getType() {

        return type;
    }

    public String getUserId() {

        return userId;
    }

    public String getVerifyState() {

        return verifyState;
    }

    /**
     * Calls equals on the role string from AppConfig, so a null type gives false rather than an
     * exception.
     */
    public boolean isParent() {
        return AppConfig.getInstance().getParentRole().equals(type);
    }

    /**
     * Same comparison as isParent, against the student role string.
     */
    public boolean isStudent() {
        return AppConfig.getInstance().getStudentRole().equals(type);
    }

    /**
     * Counts as teacher when type equals AppConfig's default role; UxinVersion uses this to pick
     * its page names.
     */
    public boolean isTeacher() {
        return AppConfig.getInstance().getDefaultRole().equals(type);
    }

    /**
     * null gives true, "1" gives true, and "0" or any other value gives false.
     */
    public boolean needNotifyBuy() {
        return notifyBuy==null || "1".equals(notifyBuy);
    }

    public void setArea_id(String area_id) {

        this.area_id = area_id;
    }

    public void setDomain(Domain domain) {

        this.domain = domain;
    }

    public void setFlag_of_updating(String flag_of_updating) {

        this.flag_of_updating = flag_of_updating;
    }

    public void setGender(String gender) {

        this.gender = gender;
    }

    /**
     * Setting null here is allowed; the next getGroup_message_sync_at call turns it into "".
     */
    public void setGroup_message_sync_at(String group_message_sync_at) {

        this.group_message_sync_at = group_message_sync_at;
    }

    public void setHeader_image_url(String header_image_url) {

        this.header_image_url = header_image_url;
    }

    public void setMobile(String mobile) {

        this.mobile = mobile;
    }

    public void setNickName(String nickName) {

        this.nickName = nickName;
    }

    /**
     * A null passed here becomes "" on the next getP2p_message_sync_at call.
     */
    public void setP2p_message_sync_at(String p2p_message_sync_at) {

        this.p2p_message_sync_at = p2p_message_sync_at;
    }

    public void setPassword(String password) {

        this.password = password;
    }

    public void setPermissionLevel(String permissionLevel) {

        this.permissionLevel = permissionLevel;
    }

    /**
     * A null passed here becomes "" on the next getPublic_message_sync_at call.
     */
    public void setPublic_message_sync_at(String public_message_sync_at) {

        this.public_message_sync_at = public_message_sync_at;
    }

    public void setRealName(String realName) {

        this.realName = realName;
    }

    public void setRegisterName(String registerName) {

        this.registerName = registerName;
    }

    public void setRelation_account(String relation_account) {

        this.relation_account = relation_account;
    }

    public void setSchool_id(String school_id) {

        this.school_id = school_id;
    }

    /**
     * Stored as given; its getter does no null conversion.
     */
    public void setSchool_no_msg_sync_at(String school_no_msg_sync_at) {

        this.school_no_msg_sync_at = school_no_msg_sync_at;
    }

    /**
     * A null passed here becomes "" on the next getSend_record_sync_at call.
     */
    public void setSend_record_sync_at(String send_record_sync_at) {

        this.send_record_sync_at = send_record_sync_at;
    }

    public void setSessionId(String sessionId) {

        this.sessionId = sessionId;
    }

    public void setSign(String sign) {

        this.sign = sign;
    }

    public void setSubject(String subject) {

        this.subject = subject;
    }

    /**
     * isParent, isStudent and isTeacher all read this value.
     */
    public void setType(String type) {

        this.type = type;
    }

    public void setUserId(String userId) {

        this.userId = userId;
    }

    public void setVerifyState(String verifyState) {

        this.verifyState = verifyState;
    }

}
