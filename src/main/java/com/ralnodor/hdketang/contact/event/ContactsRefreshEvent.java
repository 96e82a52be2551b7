package com.ralnodor.hdketang.contact.event;

import com.ralnodor.hdketang.entity.FriendsZhuLiuItem;

/**
 * EventBus 事件：检查通讯录更新的结果。updated 为 true 表示服务器上的通讯录有更新；
 * item 为要重新展开/收起的通讯录分组（检查结果的事件不带分组，为 null）。
 */
public class ContactsRefreshEvent {
    public final boolean updated;
    public FriendsZhuLiuItem item;

    public ContactsRefreshEvent(boolean updated) {
        this.updated = updated;
    }
}
