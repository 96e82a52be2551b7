package com.ralnodor.hdketang.config;

import com.ralnodor.hdketang.constant.AppConfig;

/**
 * 应用常量
 */
public class AppConstants {
    /** 同步请求的默认超时（毫秒） */
    public static final int defaultTimeout = AppConfig.TIMEOUT_MS;
}
