/*
 * Drives sending homework for HomeworkSendView. It shows progress and uploads the attachments,
 * with the model request deferred until they are done. On the main thread it then stores the
 * result or reports the error. Draft load and save go straight to HomeworkSendModel.
 */
package com.ralnodor.hdketang.core.mvp.homework.send;

import com.ralnodor.hdketang.contact.AttachmentUploader;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.mvp.base.BasePresenter;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * 老师发送作业：先上传本地附件（AttachmentUploader），附件地址写回内容后再提交作业。
 * 成功时删除草稿并保存发送结果；失败时保留草稿，把错误交给页面。
 */
public class HomeworkSendPresenter extends BasePresenter {
    private final HomeworkSendModel model;
    private final HomeworkSendView view;

    public HomeworkSendPresenter(HomeworkSendModel model, HomeworkSendView view) {
        super(null, null);
        this.model = model;
        this.view = view;
    }

    public HWContent loadDraft() {
        return model.loadDraft();
    }

    public void saveDraft(HWContent content) {
        model.saveDraft(content);
    }

    public void send(final HWContent content) {
        view.showSending();
        final List<AttachDescription> attachments = content.getAttach_list();
        // defer makes model.send read content only when it is subscribed, after the uploads, so
        // the request carries the uploaded attachment addresses.
        Observable<HWContent> submit = Observable.defer(new Func0<Observable<HWContent>>() {
            @Override
            public Observable<HWContent> call() {
                // The uploads replaced the local paths on the same objects; write them back.
                content.setAttach_list(attachments);
                return model.send(content);
            }
        });
        // The cast assumes that uploadAllThen emits what submit emits.
        @SuppressWarnings("unchecked")
        Observable<HWContent> task = (Observable<HWContent>) new AttachmentUploader().uploadAllThen(attachments, submit);
        task.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HWContent>() {
                    @Override
                    public void onNext(HWContent sent) {
                        // The result is stored, or the drafts are dropped when it is null, before
                        // the progress closes. This database write runs on the main thread.
                        model.saveSent(sent);
                        view.hideProgress();
                        view.onSendSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The draft stays untouched; getErrorMessage gives the VolleyError that
                        // onSendFailed takes.
                        view.hideProgress();
                        view.onSendFailed(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }
}
