/*
 * Serializable content payload for feedback or leave entries, holding text fields and a list of
 * AttachDescription attachments.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;
import java.util.List;

public class ContentDetail implements Serializable {
    public String feedback_type;//反馈内容类型
    public String leavestarttime;//请假开始日期
    public String title;//内容标题
    public String leaveendtime;//请假结束日期
    public String content;//	内容text
    public String subject;//反馈内容科目
    public String remindid;//反馈内容zyb模板id
    public String sub_type;//反馈模板类型
    /**
     * Attachment list; null when none is set.
     */
    public List<AttachDescription> url;


}
