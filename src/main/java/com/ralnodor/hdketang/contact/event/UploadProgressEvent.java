package com.ralnodor.hdketang.contact.event;

/**
 * EventBus 事件：附件上传进度。total 为附件总数，current 为已开始上传的附件序号（从 1 起）；
 * completed 为 true 表示附件已全部上传、正在提交内容，finished 表示整个发送已结束。
 */
public class UploadProgressEvent {
    public int total;
    public int current;
    public boolean completed;
    public boolean finished;

    /**
     * 例如 "2/5"
     */
    public String getProgressText() {
        return current + "/" + total;
    }
}
