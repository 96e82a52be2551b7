/*
 * Plain holder for one message's status fields: creation time, id, source, receiver, and boolean
 * read and signed flags. It has no logic beyond its accessors.
 */
package com.ralnodor.hdketang.entity;

public class MessageStaticBean {
    private String create_at;
    private String message_id;
    private String message_source;
    private boolean is_read;
    private boolean is_signed;
    private String receiver_id;

    public String getCreate_at() {
        return create_at;
    }

    public void setCreate_at(String create_at) {
        this.create_at = create_at;
    }

    /**
     * The id accessor is named message_id() rather than getMessage_id(), so lookups that expect
     * get-prefixed bean getters will not find it. The boolean getters likewise carry an isIs_
     * prefix.
     */
    public String message_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public String getMessage_source() {
        return message_source;
    }

    public void setMessage_source(String message_source) {
        this.message_source = message_source;
    }

    public boolean isIs_read() {
        return is_read;
    }

    public void setIs_read(boolean is_read) {
        this.is_read = is_read;
    }

    public boolean isIs_signed() {
        return is_signed;
    }

    public void setIs_signed(boolean is_signed) {
        this.is_signed = is_signed;
    }

    public String getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(String receiver_id) {
        this.receiver_id = receiver_id;
    }
}
