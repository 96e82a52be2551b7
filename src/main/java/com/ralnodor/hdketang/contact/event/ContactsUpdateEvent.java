/*
 * Holds one public, mutable flag; a new instance carries false until it is set.
 */
package com.ralnodor.hdketang.contact.event;

/**
 * EventBus 事件：通讯录是否有待同步的更新（主页“通讯录”标签上的提示点）
 */
public class ContactsUpdateEvent {
    public boolean updating;
}
