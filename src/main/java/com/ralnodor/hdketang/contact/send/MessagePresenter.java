/*
 * Drives the two send pages. sendMessage uploads a leave request's attachments with
 * AttachmentUploader and then sends through MessageRepository; sendPraise and sendEncouragement
 * send a performance note. Sends run on the io scheduler and report back to SendView on the main
 * thread, opening with showSending and ending with hideProgress on both success and error. Drafts
 * are kept per type (8 leave, 4 performance) and deleted only after a successful send. Templates
 * are shown from the cache and shown again after a server refresh.
 */
package com.ralnodor.hdketang.contact.send;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.contact.AttachmentUploader;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.mvp.base.BasePresenter;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * 发送请假申请（类型 8）和日常表现（类型 4：好评 / 鼓励）。
 * 成功后删除该类型的草稿；失败时草稿保留，错误交给页面。
 */
public class MessagePresenter extends BasePresenter {
    /**
     * The message types also key the drafts: the repository keeps one draft for each type.
     */
    public static final int TYPE_LEAVE = 8;
    public static final int TYPE_PERFORMANCE = 4;
    /** 模板分类：与页面的 sendType 相同，1 好评，2 鼓励 */
    public static final int TEMPLATE_PRAISE = 1;
    /**
     * These values are passed to both the cached and the server template queries for the same
     * category.
     */
    public static final int TEMPLATE_ENCOURAGE = 2;

    private final MessageRepository repository;
    private final SendView view;

    public MessagePresenter(MessageRepository repository, SendView view) {
        super(null, null);
        this.repository = repository;
        this.view = view;
    }

    /**
     * 请假的默认接收人：上次请假发给的老师
     */
    public Friend getReceiver() {
        // Can be null when no receiver was remembered and no teacher is found in the contacts.
        return repository.getLastReceiver();
    }

    /** 请假草稿 */
    public MessageTheme loadDraft() {
        return repository.loadDraft(TYPE_LEAVE);
    }

    /** 日常表现草稿 */
    public MessageTheme getDraft() {
        return repository.loadDraft(TYPE_PERFORMANCE);
    }

    public void saveDraft(MessageTheme theme) {
        repository.saveDraft(theme);
    }

    /**
     * 发送请假申请：先上传附件，再发送
     *
     * @param schoolId 发送人所在学校；为空时不发送
     */
    public void sendMessage(String schoolId, final MessageTheme theme) {
        // showSending runs before the school check, so the early-return branch has to hide the
        // progress itself before reporting.
        view.showSending();
        if (TextUtils.isEmpty(schoolId)) {
            view.hideProgress();
            view.showSendError(new VolleyError("未获取到学校信息，请更新通讯录"));
            return;
        }
        final List<AttachDescription> attachments = theme.getAttach_list();
        // defer delays the call to repository.sendMessage until the observable is subscribed, so
        // the theme and its attachment list are read at that time and not when sendMessage is
        // entered.
        Observable<MessageTheme> send = Observable.defer(new Func0<Observable<MessageTheme>>() {
            @Override
            public Observable<MessageTheme> call() {
                // The uploads replaced the local paths on the same objects; write them back.
                theme.setAttach_list(attachments);
                return repository.sendMessage(theme);
            }
        });
        @SuppressWarnings("unchecked")
        Observable<MessageTheme> task = (Observable<MessageTheme>) new AttachmentUploader().uploadAllThen(attachments, send);
        task.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MessageTheme>() {
                    @Override
                    public void onNext(MessageTheme sent) {
                        // The receiver is taken from the theme that was sent; rememberReceiver
                        // keeps it only when exactly one user was selected.
                        repository.deleteDraft(TYPE_LEAVE);
                        repository.rememberReceiver(theme.getSelect_info());
                        view.hideProgress();
                        view.onSendSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideProgress();
                        // Errors from anywhere in the subscribed chain end here, and the draft is
                        // left in place.
                        view.showSendError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /** 好评：发给家长，并在班级圈送小红花 */
    public void sendPraise(MessageTheme theme) {
        sendPerformance(theme, true);
    }

    /** 鼓励：只发给家长 */
    public void sendEncouragement(MessageTheme theme) {
        sendPerformance(theme, false);
    }

    /**
     * praise only chooses whether the repository also sends the flower; both kinds share the
     * performance draft slot.
     */
    private void sendPerformance(final MessageTheme theme, boolean praise) {
        view.showSending();
        repository.sendPerformance(theme, praise)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean sent) {
                        // Reached only after both sends in the repository succeeded; a failure
                        // leaves the performance draft for another try.
                        repository.deleteDraft(TYPE_PERFORMANCE);
                        view.hideProgress();
                        view.onSendSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideProgress();
                        view.showSendError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    public void loadPraiseTemplates() {
        loadTemplates(TEMPLATE_PRAISE);
    }

    public void loadEncouragementTemplates() {
        loadTemplates(TEMPLATE_ENCOURAGE);
    }

    /**
     * 先显示本地缓存的模板，再从服务器更新后再显示一次；更新失败时保留已显示的缓存
     */
    private void loadTemplates(final int templateType) {
        // The cached and the network query are both started at once, and neither waits for the
        // other.
        repository.loadCachedTemplates(templateType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<TemplateContent>>() {
                    @Override
                    public void onNext(List<TemplateContent> templates) {
                        // A null or empty cache shows nothing, leaving the page as it was until
                        // the network result arrives.
                        if (templates != null && !templates.isEmpty()) {
                            view.showTemplateList(templates);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A cache failure is only logged; the network load runs on regardless.
                        e.printStackTrace();
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
        repository.loadNetworkTemplates(templateType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<TemplateContent>>() {
                    @Override
                    public void onNext(List<TemplateContent> templates) {
                        // Unlike the cache branch, an empty server list is still passed to the
                        // page.
                        if (templates != null) {
                            view.showTemplateListAgain(templates);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network failure is only logged, and any cached templates already shown
                        // stay on screen.
                        e.printStackTrace();
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }
}
