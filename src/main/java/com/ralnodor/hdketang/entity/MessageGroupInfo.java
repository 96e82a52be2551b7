/*
 * Holds one sync result: per-category sync markers and four message lists. getMsgList returns a
 * single one of those lists.
 */
package com.ralnodor.hdketang.entity;

import java.util.List;

public class MessageGroupInfo {
    public String public_message_sync_at;
    public String group_message_sync_at;
    public String p2p_message_sync_at;
    public String send_record_sync_at;
    public String school_no_msg_sync_at;
    public List<Message> public_messages;
    public List<Message> p2p_messages;
    public List<Message> group_messages;
    public List<Message> send_record_messages;




    /**
     * Takes the first non-null list in the order p2p, group, public, send record. An empty but
     * non-null list still wins over later ones, and null comes back only when all four are null.
     */
    public List<Message> getMsgList() {
        List<Message> list = null;
        if (p2p_messages != null) {
            list = p2p_messages;
        } else if (group_messages != null) {
            list = group_messages;
        } else if (public_messages != null) {
            list = public_messages;
        }else if (send_record_messages != null){
            list = send_record_messages;
        }

        return list;
    }
}
