/*
 * Event object for the computer link. Its three constructors cover a plain payload, a boxed
 * integer payload, and a result code with text.
 */
package com.ralnodor.hdketang.entity;

/**
 * 与教学电脑交互的事件（EventBus）：type 区分事件，data 随类型而定（字符串、DeviceEntity、
 * PPTControlRet、页码），code/message 为电脑返回的结果（0 为成功）
 */
public class PCEventEntity {
    private int type;
    private Object data;
    private int code;
    private String message;

    public PCEventEntity(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public PCEventEntity(int type, int data) {
        // Boxes data so that getData returns an Integer; for example, page 5 becomes Integer 5.
        this(type, (Object) Integer.valueOf(data));
    }

    public PCEventEntity(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
        // The message is stored as data too, so handlers that only read getData still get the
        // text.
        this.data = message;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
