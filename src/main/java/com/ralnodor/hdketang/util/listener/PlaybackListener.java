package com.ralnodor.hdketang.util.listener;

/**
 * 语音播放结果回调
 */
public interface PlaybackListener {

    /** 播放到结尾 */
    void onCompleted();

    /** 播放出错；what 为错误码（-1 表示播放器报错） */
    void onError(int what);
}
