/*
 * Loads the people who have not read a notice and sends reminders, for a notice or for a homework.
 * RemindModel builds the requests; each runs on the io scheduler and its results reach RemindView
 * on the main thread. Both reminder overloads go through send, which calls onSending first and
 * onSendFinished before reporting success or failure, so the view can close its busy state either
 * way. All failures are turned into a VolleyError by getErrorMessage.
 */
package com.ralnodor.hdketang.module.homework.notify.remind;

import com.ralnodor.hdketang.entity.CommonType;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.mvp.base.BasePresenter;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 催办：分页载入未读通知的人，给未读通知 / 未交作业的人发提醒
 */
public class RemindPresenter extends BasePresenter {
    private final RemindModel model;
    private final RemindView view;

    public RemindPresenter(RemindModel model, RemindView view) {
        // The base fields stay null; this presenter keeps its own typed model and view and uses
        // the base class only for getErrorMessage.
        super(null, null);
        this.model = model;
        this.view = view;
    }

    public void loadRemindList(String themeId, int offset, int pageSize) {
        model.loadUnread(themeId, offset, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<CommonType>>() {
                    @Override
                    public void onNext(List<CommonType> contacts) {
                        // Each page the model emits is passed on as it is.
                        view.onContactsLoaded(contacts);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed page load goes to the same error callback as a failed reminder.
                        view.onSendError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /** 提醒未读通知的人 */
    public void sendRemind(MessageTheme notice) {
        send(model.remindUnread(notice));
    }

    /** 提醒未交作业学生的家长 */
    public void sendRemind(HWContent homework) {
        send(model.remindUnsubmitted(homework));
    }

    /**
     * The view is told about sending before the request is subscribed to.
     */
    private void send(Observable<Message> request) {
        view.onSending();
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Message>() {
                    @Override
                    public void onNext(Message message) {
                        // onSendFinished comes before onUrgeSuccess, matching the order in
                        // onError.
                        view.onSendFinished();
                        view.onUrgeSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.onSendFinished();
                        view.onSendError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }
}
