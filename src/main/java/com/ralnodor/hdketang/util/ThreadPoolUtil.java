/*
 * Shares one fixed-size thread pool through a singleton, so background tasks from anywhere run on
 * the same threads.
 */
package com.ralnodor.hdketang.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池（推送消息处理等），最多 AppConfig.maxThreads 个线程
 */
public class ThreadPoolUtil {
    private static final ThreadPoolUtil instance = new ThreadPoolUtil();
    /**
     * When all threads are busy, further tasks wait in the pool's queue until a thread is free.
     */
    private final ExecutorService executor =
            Executors.newFixedThreadPool(com.ralnodor.hdketang.constant.AppConfig.maxThreads);

    public static ThreadPoolUtil getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
