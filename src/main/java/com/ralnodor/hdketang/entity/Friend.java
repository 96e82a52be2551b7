/*
 * Serializable bean for one related contact, holding contact, profile and account strings that are
 * filled through setters. isStudent and isTeacher classify the contact by comparing its type with
 * role strings from the AppConfig singleton. equals and hashCode are built on the same eight
 * fields, so two Friend objects that differ only in type, student_number, pwd, children_account,
 * school_id or subject count as equal and hash alike.
 */
package com.ralnodor.hdketang.entity;

import com.ralnodor.hdketang.util.AppConfig;

import java.io.Serializable;

/**
 * 亲友关系实体类
 *
 */
public class Friend implements ApplicationEntity, Serializable {

    private static final long serialVersionUID = 1L;

    private String mobile;
    private String sign;
    private String userId;
    private String type;
    private String realName;
    private String registerName;
    private String gender;
    private String header_image_url;
    private String student_number;
    private String pwd;
    private String sort;
    private String children_account;
    private String school_id;
    /**
     * Public and accessed directly; it takes no part in equals or hashCode.
     */
    public String subject;

    public String getChildren_account() {
        return children_account;
    }

    public String getGender() {
        return gender;
    }

    public String getHeader_image_url() {
        return header_image_url;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPwd() {
        return pwd;
    }

    public String getRealName() {
        return realName;
    }

    public String getRegisterName() {
        return registerName;
    }

    public String getSchool_id() {
        return school_id;
    }

    public String getSign() {
        return sign;
    }

    public String getSort() {
        return sort;
    }

    public String getStudent_number() {
        return student_number;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isStudent() {
        // Calls equals on the configured role string, so the result follows AppConfig's current
        // value. A null type gives false as long as that role string is non-null.
        return AppConfig.getInstance().getStudentRole().equals(type);
    }

    public boolean isTeacher() {
        // A contact counts as a teacher when its type matches the default role from AppConfig. A
        // type that matches neither role makes both checks false.
        return AppConfig.getInstance().getDefaultRole().equals(type);
    }

    public void setChildren_account(String children_account) {
        this.children_account = children_account;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHeader_image_url(String header_image_url) {
        this.header_image_url = header_image_url;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setRegisterName(String registerName) {
        this.registerName = registerName;
    }

    public void setSchool_id(String school_id) {
        this.school_id = school_id;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setStudent_number(String student_number) {
        this.student_number = student_number;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(Object obj) {
        // Starts true so that identical references and a matching userId fall through to true; the
        // branches below turn it false.
        boolean isEquals = true;
        if (this == obj) {
            isEquals = true;
        } else if (obj == null) {
            isEquals = false;
        } else if (getClass() != obj.getClass()) {
            isEquals = false;
        } else {
            Friend other = (Friend) obj;
            // Each field is compared null-safely: two nulls match, a single null fails, and
            // otherwise String.equals decides. The first mismatch among these seven fields returns
            // false at once.
            if (gender == null) {
                if (other.gender != null) {
                    return false;
                }
            } else if (!gender.equals(other.gender)) {
                return false;
            }
            if (header_image_url == null) {
                if (other.header_image_url != null) {
                    return false;
                }
            } else if (!header_image_url.equals(other.header_image_url)) {
                return false;
            }
            if (mobile == null) {
                if (other.mobile != null) {
                    return false;
                }
            } else if (!mobile.equals(other.mobile)) {
                return false;
            }
            if (realName == null) {
                if (other.realName != null) {
                    return false;
                }
            } else if (!realName.equals(other.realName)) {
                return false;
            }
            if (registerName == null) {
                if (other.registerName != null) {
                    return false;
                }
            } else if (!registerName.equals(other.registerName)) {
                return false;
            }
            if (sign == null) {
                if (other.sign != null) {
                    return false;
                }
            } else if (!sign.equals(other.sign)) {
                return false;
            }
            if (sort == null) {
                if (other.sort != null) {
                    return false;
                }
            } else if (!sort.equals(other.sort)) {
                return false;
            }

            // userId, the last field checked, clears the flag instead of returning, which gives
            // the same result.
            if (userId == null) {
                if (other.userId != null) {
                    isEquals = false;
                }
            } else if (!userId.equals(other.userId)) {
                isEquals = false;
            }
        }
        return isEquals;
    }

    @Override
    public int hashCode() {
        // Folds the eight equality fields in the same order as equals, each step multiplying by 31
        // and adding the field's hash, with null counting as 0. For example, with only gender set
        // to "a" (hash 97), the first step gives 31*1+97 = 128, and each later null field then
        // multiplies the running total by 31.
        int prime = 31;
        int result = 1;
        result = prime * result + ((gender == null) ? 0 : gender.hashCode());
        result = prime * result + ((header_image_url == null) ? 0 : header_image_url.hashCode());
        result = prime * result + ((mobile == null) ? 0 : mobile.hashCode());
        result = prime * result + ((realName == null) ? 0 : realName.hashCode());
        result = prime * result + ((registerName == null) ? 0 : registerName.hashCode());
        result = prime * result + ((sign == null) ? 0 : sign.hashCode());
        result = prime * result + ((sort == null) ? 0 : sort.hashCode());
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        return result;
    }
}
