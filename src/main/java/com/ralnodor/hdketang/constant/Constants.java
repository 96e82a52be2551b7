package com.ralnodor.hdketang.constant;

/**
 * 常量
 */
public class Constants {
    /** 学校号查询请求的超时（毫秒），HttpRequester.post 的最后一个参数 */
    public static final int REQUEST_TYPE = AppConfig.TIMEOUT_MS;
}
