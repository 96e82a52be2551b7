/*
 * Runs the submit flow for SubmitView. It shows progress, uploads the attachments through
 * AttachmentUploader with the model request deferred behind them, and maps the single result or
 * error back to the view on the main thread. submit and modify share this flow and differ only in
 * which model call is made and which success callback fires. Draft reads and saves pass straight
 * to SubmitModel.
 */
package com.ralnodor.hdketang.core.homework.submit.mvp;

import com.ralnodor.hdketang.contact.AttachmentUploader;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.mvp.base.BasePresenter;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * 学生/家长提交或修改作业：先上传本地附件，附件地址写回内容后提交；
 * 新提交成功后删除该作业的草稿。失败时草稿保留，错误交给页面。
 */
public class SubmitPresenter extends BasePresenter {
    private final SubmitModel model;
    private final SubmitView view;

    public SubmitPresenter(SubmitModel model, SubmitView view) {
        super(null, null);
        this.model = model;
        this.view = view;
    }

    /**
     * 某条作业的提交草稿；没有时为 null
     */
    public MessageTheme loadDraft(String messageId) {
        return model.loadDraft(messageId);
    }

    public boolean saveDraft(MessageTheme theme) {
        return model.saveDraft(theme);
    }

    public void submit(final MessageTheme theme) {
        send(theme, false);
    }

    public void modify(final MessageTheme theme) {
        send(theme, true);
    }

    private void send(final MessageTheme theme, final boolean modify) {
        view.showSubmitting();
        final List<AttachDescription> attachments = theme.getAttach_list();
        // defer builds the model request only when it is subscribed, after the uploads, so it
        // sends the uploaded attachment addresses rather than the state at call time.
        Observable<MessageTheme> request = Observable.defer(new Func0<Observable<MessageTheme>>() {
            @Override
            public Observable<MessageTheme> call() {
                // The uploads replaced the local paths on the same objects; write them back.
                theme.setAttach_list(attachments);
                return modify ? model.modify(theme) : model.submit(theme);
            }
        });
        // The cast assumes that uploadAllThen emits what request emits.
        @SuppressWarnings("unchecked")
        Observable<MessageTheme> task = (Observable<MessageTheme>) new AttachmentUploader().uploadAllThen(attachments, request);
        // The uploads and the request start on io; view callbacks are observed on the main thread.
        task.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MessageTheme>() {
                    @Override
                    public void onNext(MessageTheme result) {
                        view.hideLoading();
                        if (modify) {
                            view.onSubmitSuccess();
                        } else {
                            // Only a new submission removes the draft. This DAO call runs on the
                            // main thread before the view is told to refresh.
                            model.deleteDraft(theme.message_id);
                            view.onSubmitSuccessAndRefresh();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        // getErrorMessage from BasePresenter gives the VolleyError the view takes;
                        // the draft is left as it is.
                        view.onSubmitError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }
}
