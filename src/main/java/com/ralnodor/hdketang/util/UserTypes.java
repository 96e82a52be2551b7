/*
 * Singleton that returns the teacher, parent and student role codes. Each getter reads AppConfig
 * on every call, so it returns whatever AppConfig holds at that moment.
 */
package com.ralnodor.hdketang.util;

/**
 * 用户身份编码（t_friend.user_type / User.type），取自 AppConfig：教师为默认身份
 */
public class UserTypes {
    private static final UserTypes instance = new UserTypes();

    public static UserTypes getInstance() {
        return instance;
    }

    public String getTeacherType() {
        return AppConfig.getInstance().getDefaultRole();
    }

    public String getParentType() {
        return AppConfig.getInstance().getParentRole();
    }

    public String getStudentType() {
        return AppConfig.getInstance().getStudentRole();
    }
}
