/*
 * Stores the request times used when paging a topic list, keyed by class prefix and current user.
 * Each record is kept in preferences under classIdPrefix + userId + "bjq_request_time" as Gson
 * JSON. In memory-only mode nothing is read or written, and times are computed from the TopicInfo
 * on each call. When a record already exists, saveBeforeTime updates only its bDate and
 * saveAfterTime only its aDate. The first save writes a full record whose dates come from the
 * first and last topics.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.BjqRequestTime;
import com.ralnodor.hdketang.entity.Topic;
import com.ralnodor.hdketang.entity.TopicInfo;
import com.ralnodor.hdketang.entity.User;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

/**
 * 用来处理记录和读取 bjq 请求时间的类。
 */
public class RequestTimeStore {
    private String classIdPrefix;
    private User user;
    private Context context;

    private boolean memoryOnly = false;

    public RequestTimeStore(Context context, String classIdPrefix, boolean memoryOnly) {
        this.context = context;
        this.classIdPrefix = classIdPrefix;
        // The user is captured once here. Every key built later uses this user's id, even if the
        // current user changes afterwards.
        this.user = UserDbUtil.getCurrentUser(context);
        this.memoryOnly = memoryOnly;
    }

    /**
     * bDate gets the first item's createtime and aDate the last item's; with a single item both
     * dates are the same.
     */
    private void fillDates(TopicInfo topicInfo, BjqRequestTime time) {
        int size = topicInfo.items.size();
        if (topicInfo.items != null && topicInfo.items.size() > 0) {
            Topic first = topicInfo.items.get(0);
            Topic last = topicInfo.items.get(size - 1);
            time.bDate = first.createtime;
            time.aDate = last.createtime;
        }
    }

    /**
     * 从配置信息中读取最后请求的时间
     */
    private BjqRequestTime loadRequestTime() {
        // Returns null for a missing or empty entry, and also when the JSON fails to parse,
        // because that error is only logged.
        String content = PrefUtil.getString(context, classIdPrefix + user.getUserId() + "bjq_request_time");
        if (TextUtils.isEmpty(content)) {
            return null;
        } else {
            com.google.gson.reflect.TypeToken<BjqRequestTime> typeToken = new com.google.gson.reflect.TypeToken<BjqRequestTime>() {
            };
            BjqRequestTime ent = null;
            try {
                ent = GsonUtil.fromJson(content, typeToken);
            } catch (DataParseError e) {
                e.printStackTrace();
            }
            return ent;
        }
    }

    private void saveRequestTime(TopicInfo topicInfo, boolean requestBefore) {
        // Saving is skipped in memory-only mode and for a null or content-less result, so an empty
        // page never overwrites stored dates.
        if (memoryOnly || topicInfo == null || !topicInfo.hasContent()) {
            return;
        }

        // 查找最后向前刷新的topic 的时间，并更新
        BjqRequestTime bjqRequestTime = topicInfo.computeMemoryTime(requestBefore);
        // The write key below is built from classId, which matches the prefix-based key read by
        // loadRequestTime.
        bjqRequestTime.classId = classIdPrefix;
        BjqRequestTime mem = loadRequestTime();
        if (mem != null) {
            // 从本地载入配置信息，只更新bDate或者aDate来持久化到本地
            if (requestBefore) {
                mem.bDate = bjqRequestTime.bDate;
            } else {
                mem.aDate = bjqRequestTime.aDate;
            }
        } else {
            // 如果本地配置没有记录，持久化时间信息
            fillDates(topicInfo, bjqRequestTime);
            // topicInfo is cleared before serialising, so the stored JSON does not include the
            // loaded topics.
            bjqRequestTime.topicInfo = null;
            mem = bjqRequestTime;
        }

        String content = GsonUtil.toJson(mem, new TypeToken<BjqRequestTime>() {
        }.getType());
        PrefUtil.putString(context, bjqRequestTime.classId + user.getUserId() + "bjq_request_time", content);
    }


    /**
     * Returns null only for a null topicInfo. Otherwise a stored record takes precedence over a
     * computed one, and requestBefore matters only when nothing is stored or in memory-only mode.
     */
    public BjqRequestTime getRequestTime(TopicInfo topicInfo, boolean requestBefore) {
        if (topicInfo == null) {
            return null;
        }
        if (memoryOnly) {
            return topicInfo.computeMemoryTime(requestBefore);
        } else {
            BjqRequestTime time = loadRequestTime();
            if (time == null) {
                time = new BjqRequestTime(topicInfo, requestBefore);
            }
            return time;
        }
    }

    public void clear() {
        if (!memoryOnly) {
            // An empty string is what loadRequestTime treats as no record.
            PrefUtil.putString(context, classIdPrefix + user.getUserId() + "bjq_request_time", "");
        }
    }

    public void saveBeforeTime(TopicInfo topicInfo) {
        saveRequestTime(topicInfo, true);
    }

    public void saveAfterTime(TopicInfo topicInfo) {
        saveRequestTime(topicInfo, false);
    }
}
