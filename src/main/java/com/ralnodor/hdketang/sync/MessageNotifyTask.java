/*
 * Raises a local new-item notice for one of four message types. load builds a placeholder Message
 * with id 0 and the task's type. save fills in that Message's source and text, records an
 * AppNewState flag for the category, and returns false for any other type. onFinish then shows the
 * notification and refreshes the badge count, so load must run before save and onFinish, or
 * notifier and notification are still null.
 */
package com.ralnodor.hdketang.sync;

import android.content.Context;

import com.ralnodor.hdketang.database.AppNewStateDao;
import com.ralnodor.hdketang.entity.AppNewState;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.BadgeUpdater;
import com.ralnodor.hdketang.util.NotificationHelper;

import org.json.JSONObject;

public class MessageNotifyTask extends BaseTask {
    protected AppNewStateDao notifier;
    private Message notification;

    public MessageNotifyTask(Context context, JSONObject params) {
        super(context, params);
    }

    @Override
    public boolean load() {
        // notifier comes from a new expression and so is never null, which means load always
        // returns true.
        notifier = new AppNewStateDao(context);
        notification = new Message();
        notification.id = 0;
        notification.setMessage_type(messageType);
        return notifier != null;
    }

    @Override
    public boolean save() {

        boolean isSave = true;
        super.save();
        AppNewState appNewState = new AppNewState();
        // Each handled type saves an AppNewState with code 1 under its matching id constant. Types
        // 9, 10, 18 and 16 go to TYPE_HOMEWORK, TYPE_NOTICE, TYPE_ONLINE_HOMEWORK and
        // TYPE_PREVIEW_HOMEWORK. For example, messageType 18 stores type 18 with the text 网上作业.
        if (messageType == 9) {
            notification.setMessage_source("离线作业");
            notification.setContent("您有一条新的离线作业消息");
            appNewState.setId(AppNewState.TYPE_HOMEWORK);
            appNewState.setType(9);
            appNewState.setCode(1);
            appNewState.setMsg("作业");
            notifier.save(appNewState);
        } else if (messageType == 10) {
            notification.setMessage_source("通知");
            notification.setContent("您有一条新的通知消息");
            appNewState.setId(AppNewState.TYPE_NOTICE);
            appNewState.setType(10);
            appNewState.setCode(1);
            appNewState.setMsg("通知");
            notifier.save(appNewState);
        } else if (messageType == 18) {
            notification.setMessage_source("网上作业");
            notification.setContent("您有一条新的网上作业消息");
            appNewState.setId(AppNewState.TYPE_ONLINE_HOMEWORK);
            appNewState.setType(18);
            appNewState.setCode(1);
            appNewState.setMsg("网上作业");
            notifier.save(appNewState);
        } else if (messageType == 16) {
            notification.setMessage_source("预习作业");
            notification.setContent("您有一条新的预习作业消息");
            appNewState.setId(AppNewState.TYPE_PREVIEW_HOMEWORK);
            appNewState.setType(16);
            appNewState.setCode(1);
            appNewState.setMsg("预习作业");
            notifier.save(appNewState);
        } else {
            isSave = false;
        }
        return isSave;
    }

    // 展示通知
    @Override
    public void onFinish() {
        super.onFinish();

        // This runs whatever save returned. For a type outside the four, the notification carries
        // only the id and type set in load.
        NotificationHelper noticeHelper = new NotificationHelper();
        noticeHelper.showNotification(context, notification);
        BadgeUpdater.updateBadgeCount();
    }
}
