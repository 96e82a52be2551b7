package com.ralnodor.hdketang.config;

import com.ralnodor.hdketang.constant.AppConfig;

/**
 * 网络请求配置
 */
public class HttpConfig {
    /** 请求超时（毫秒），与 AppConfig.TIMEOUT_MS 相同 */
    public static final int TIMEOUT_MS = AppConfig.TIMEOUT_MS;
}
