/*
 * Starts a contacts update check from any Context by handing it to a new ContactSyncController.
 */
package com.ralnodor.hdketang.contact.task;

import android.content.Context;

import com.ralnodor.hdketang.contact.ContactSyncController;

/**
 * 后台检查通讯录是否有更新；结果以 ContactsRefreshEvent / ContactsUpdateEvent 发出
 */
public class ContactsTask {
    private final Context context;

    public ContactsTask(Context context) {
        // Keeps the application context so that a task outliving a page does not hold that page.
        this.context = context.getApplicationContext();
    }

    public void start() {
        new ContactSyncController().checkContactsSync(context);
    }
}
