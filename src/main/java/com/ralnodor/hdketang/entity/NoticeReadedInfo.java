/*
 * Holds the read state of each receiver of one notice; hasContent is true only for a non-null,
 * non-empty list.
 */
package com.ralnodor.hdketang.entity;

import java.util.List;

//某条通知的阅读状态
public class NoticeReadedInfo {
    public List<ReadedInfoEntity> readedInfoEntityList;
    public boolean hasContent(){
        return readedInfoEntityList!=null&&readedInfoEntityList.size()>0;
    }
    public static class ReadedInfoEntity {
        public String message_id;
        public String receiver_id;
        public int is_read;
    }
}
