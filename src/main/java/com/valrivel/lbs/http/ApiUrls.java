/*
 * Builds each location-service endpoint as a string constant prefixed by BASE_URL, which is a host
 * from AppConfig plus port 80. The constants are rewritten at request time: onCurrentHost swaps
 * the BASE_URL prefix for the host BaseApi reports at that moment, and LbsRequest.getUrl applies
 * it to every request, so callers keep passing these constants unchanged. Several constants share
 * a path and differ only in a v1 or pqv1 segment. REQUEST_CODE_MESSAGE is an alias of
 * CONTROL_UPDATE, not a separate address.
 */
package com.valrivel.lbs.http;

import android.text.TextUtils;

import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.util.AppConfig;

public class ApiUrls {
    public final static String PORT     = "80";
    /**
     * Computed once, when the class initializes, from whatever AppConfig.backupHost holds then;
     * every constant below embeds this text, so a later change to backupHost reaches them only
     * through onCurrentHost.
     */
    public final static String BASE_URL = AppConfig.backupHost + ":" + PORT;

    //获取卡片用户
    public static final String CARD_USER = BASE_URL + "/lbs/v1/card/user";

    //获取用户实时位置
    public static final String LOCATION_CURRENT = BASE_URL + "/lbs/v1/location/current";

    //获取用户实时位置
    public static final String LOCATION_CURRENT_PQ = BASE_URL + "/lbs/pqv1/location/current";

    //获取历史定位记录
    public static final String LOCATION_HISTORY = BASE_URL + "/lbs/v1/location/history";

    //获取历史定位记录
    public static final String LOCATION_HISTORY_PQ = BASE_URL + "/lbs/pqv1/location/history";

    //获取告警记录
    public static final String NOTICE_HISTORY = BASE_URL + "/lbs/v1/notice/history";

    //获取电子围栏
    public static final String POSITIONS = BASE_URL + "/lbs/v1/postions";

    //电子围栏添加
    public static final String POSITION_ADD = BASE_URL + "/lbs/v1/postion/add";

    //电子围栏删除
    public static final String POSITION_DEL = BASE_URL + "/lbs/v1/postion/del";

    //发送监护指令
    public static final String VOICE_SEND = BASE_URL + "/lbs/v1/voice/send";

    //获取历史监护记录
    public static final String VOICE_HISTORY = BASE_URL + "/lbs/v1/voice/history";

    //删除监护录音
    public static final String VOICE_DEL = BASE_URL + "/lbs/v1/voice/del";

    //卡片行进轨迹
    public static final String LOCATION_FOLLOW = BASE_URL + "/lbs/v1/location/follow";

    //智能围栏提醒-全部
    public static final String BOUNDS_ALL = BASE_URL + "/lbs/v1/bounds/all";

    //智能围栏提醒-添加
    public static final String BOUNDS_ADD = BASE_URL + "/lbs/v1/bounds/add";

    //智能围栏提醒-删除
    public static final String BOUNDS_DEL = BASE_URL + "/lbs/v1/bounds/del";

    //用户绑定卡片
    public static final String USER_CARD_BIND = BASE_URL + "/lbs/v1/user/card/bind";

    //设置家长手机
    public static final String SETTING_FAMILY = BASE_URL + "/lbs/v1/setting/family";

    //修改家长手机号
    public static final String CHANGE_PARENT_MOBILE = BASE_URL + "/registe/changeParentMobile";

    //设置亲友手机
    public static final String SETTING_FRIEND = BASE_URL + "/lbs/v1/setting/friend";

    //设置亲友手机 修改
    public static final String SETTING_FRIEND_UPDATE = BASE_URL + "/lbs/v1/setting/friend/update";

    //设置勿扰时间
    public static final String SETTING_MUTE = BASE_URL + "/lbs/v1/setting/mute";

    //设置勿扰时间 修改
    public static final String SETTING_MUTE_UPDATE = BASE_URL + "/lbs/v1/setting/mute/update";

    //设置学校模式
    public static final String SETTING_SCHOOL_MODE = BASE_URL + "/lbs/v1/setting/school/mode";

    //设置学校模式 修改
    public static final String SETTING_SCHOOL_MODE_UPDATE = BASE_URL + "/lbs/v1/setting/school/mode/update";

    //设置学生手机号
    public static final String CARD_STUDENT_MOBILE = BASE_URL + "/lbs/v1/card/student/mobile";

    //设置修改学生信息
    public static final String CHANGE_STUDENT_INFO = BASE_URL + "/registe/changeStudentInfo";

    //设置监护时间
    public static final String SETTING_LISTEN = BASE_URL + "/lbs/v1/setting/listen";

    //设置监护时间 修改
    public static final String SETTING_LISTEN_UPDATE = BASE_URL + "/lbs/v1/setting/listen/update";

    //获取手表设置信息
    public static final String SETTING_CARD_PARAM = BASE_URL + "/lbs/pqv1/setting/card_param";

    //设置手表定位间隔
    public static final String SETTING_LOC_INTERVAL_UPDATE = BASE_URL + "/lbs/pqv1/setting/loc_interval/update";

    //一键求助
    public static final String SETTING_POWERKEY_UPDATE = BASE_URL + "/lbs/pqv1/setting/powerkey/update";

    //设置闹钟
    public static final String SETTING_ALARM = BASE_URL + "/lbs/pqv1/setting/alarm";

    //设置闹钟 修改
    public static final String SETTING_ALARM_UPDATE = BASE_URL + "/lbs/pqv1/setting/alarm/update";

    //课表定位开关
    public static final String SETTING_SCHEDULE_ONOFF_UPDATE = BASE_URL + "/lbs/pqv1/setting/schedule_onoff/update";

    //设置事件通知
    public static final String SETTING_EVENT_NOTIFY = BASE_URL + "/lbs/pqv1/setting/event_notify";

    //设置事件通知 修改
    public static final String SETTING_EVENT_NOTIFY_UPDATE = BASE_URL + "/lbs/pqv1/setting/event_notify/update";

    //设置勿扰时间
    public static final String PQ_SETTING_MUTE = BASE_URL + "/lbs/pqv1/setting/mute";

    //设置勿扰时间 修改
    public static final String PQ_SETTING_MUTE_UPDATE = BASE_URL + "/lbs/pqv1/setting/mute/update";

    //文字下发
    public static final String TEXT_SEND = BASE_URL + "/lbs/pqv1/text/send";

    //监听下发
    public static final String PQ_VOICE_SEND = BASE_URL + "/lbs/pqv1/voice/send";

    //一键开启与关闭手表功能
    public static final String CONTROL_UPDATE = BASE_URL + "/lbs/pqv1/setting/control/update";

    //通用指令请求（返回CodeMessage），即一键开启与关闭手表功能的远程控制
    public static final String REQUEST_CODE_MESSAGE = CONTROL_UPDATE;

    /**
     * An address of this class moved onto the business host of the signed-in user's Domain: BASE_URL is
     * fixed when the class loads, which may be before sign-in or under another area's host.
     */
    static String onCurrentHost(String url) {
        // Read on every call rather than cached, so a host change applies from the next request
        // on.
        String host = BaseApi.getBaseUrl();
        // The url comes back unchanged when it is null, when it was not built from BASE_URL, or
        // when no current host is known yet.
        if (url == null || !url.startsWith(BASE_URL) || TextUtils.isEmpty(host)) {
            return url;
        }
        // Only the prefix is replaced, and the port goes with it: with BASE_URL "H:80" and host
        // "N", "H:80/lbs/v1/card/user" becomes "N/lbs/v1/card/user". The host from BaseApi must
        // therefore carry any port it needs.
        return host + url.substring(BASE_URL.length());
    }
}
