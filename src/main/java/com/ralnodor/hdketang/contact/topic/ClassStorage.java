/*
 * Holds the class being viewed in the class circle and persists the last viewed class as JSON in
 * preferences, under a key for each user. Only the application context is kept.
 */
package com.ralnodor.hdketang.contact.topic;

import android.content.Context;
import android.text.TextUtils;

import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.utils.GsonUtil;

/**
 * 记住当前用户上次在班级圈里看的班级
 */
public class ClassStorage {
    private final Context context;

    /** 班级圈当前看的班级 (TopicLoader 按它载入动态) */
    private String classId;

    public ClassStorage(Context context) {
        // Keeps the application context, so this holder never retains the page that created it.
        this.context = context.getApplicationContext();
    }

    public ClassStorage(Context context, String classId) {
        this(context);
        this.classId = classId;
    }

    public Context getContext() {
        return context;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    private String key() {
        // Example: user id 42 stores under 42bjq_last_class, so accounts on one device do not
        // share the choice.
        return UserDbUtil.getCurrentUser(context).getUserId() + "bjq_last_class";
    }

    /**
     * 上次看的班级；没有记录或记录读不出时为 null
     */
    public SSOClassInfo getLastClass() {
        String json = PrefUtil.getString(context, key());
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // A stored value that no longer parses is logged and treated as no saved class, so the
            // caller does not fail.
            return GsonUtil.fromJson(json, SSOClassInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void saveLastClass(SSOClassInfo classInfo) {
        // A null class is ignored and the earlier saved class remains; this class offers no way to
        // clear it.
        if (classInfo != null) {
            PrefUtil.putString(context, key(), GsonUtil.toJson(classInfo));
        }
    }
}
