/*
 * Read-only holder of the monitor mode integer from the server.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 监护（监听）状态：mode 大于 0 为开启。
 */
public class MonitorStateBean {
    private int mode;

    public int getMode() {
        return mode;
    }
}
