/*
 * Read-only holder for the watch parameters.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 手表参数（/lbs/pqv1/setting/card_param）：定位间隔（秒）、关机键禁用（1 禁用 0 可用）、
 * 定时开关机时间与开关（"1" 启动, "0" 关闭）。
 */
public class ParamBean {
    /**
     * Location interval in seconds.
     */
    private int interval;
    /**
     * An int flag (1 disabled, 0 enabled), whereas schedule_state below uses the strings "1" and
     * "0".
     */
    private int powerkey_disable;
    private String schedule_on;
    private String schedule_off;
    private String schedule_state;

    public int getInterval() {
        return interval;
    }

    public int getPowerkey_disable() {
        return powerkey_disable;
    }

    public String getSchedule_on() {
        return schedule_on;
    }

    public String getSchedule_off() {
        return schedule_off;
    }

    public String getSchedule_state() {
        return schedule_state;
    }
}
