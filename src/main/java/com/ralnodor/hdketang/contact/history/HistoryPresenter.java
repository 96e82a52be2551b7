/*
 * Loads the history of one message type page by page. loadHistory reads the next page from
 * HistoryModel on the io scheduler, then appends it to the caller's HistoryListWapper on the main
 * thread and tells the HistoryView. showItem marks the whole type read, both in storage and in the
 * loaded items. The wrapper is shared state: its item count is the offset for the next page.
 */
package com.ralnodor.hdketang.contact.history;

import android.content.Context;

import com.ralnodor.hdketang.entity.HistoryListWapper;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.mvp.base.BasePresenter;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 某类收到的消息的历史列表：每次从已载入的条数往后取一页
 */
public class HistoryPresenter extends BasePresenter {
    private final HistoryModel model;
    private final HistoryView view;

    public HistoryPresenter(HistoryModel model, HistoryView view) {
        super(null, null);
        this.model = model;
        this.view = view;
    }

    /**
     * @param showProgress 首次载入时显示进度框
     */
    public Subscription loadHistory(final boolean showProgress, final HistoryListWapper<Message> wapper,
                                    final int messageType) {
        if (showProgress) {
            view.showLoading();
        }
        // The offset is captured when loadHistory is called, not when the query runs. Example:
        // with 20 items loaded and a page size of 10, the query asks for rows 20 to 29. A new call
        // should therefore wait until the previous page has been appended.
        final int offset = wapper.items.size();
        return Observable.create(new Observable.OnSubscribe<List<Message>>() {
            @Override
            public void call(Subscriber<? super List<Message>> subscriber) {
                List<Message> page = model.loadPage(messageType, offset);
                // A null page becomes an empty list so the subscriber never checks for null; an
                // empty page then counts as the end.
                subscriber.onNext(page == null ? new ArrayList<Message>() : page);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Message>>() {
                    @Override
                    public void onNext(List<Message> page) {
                        wapper.addOldData(page);
                        // Example: a page of 7 rows sets isEnd. A full page of 10 leaves it false
                        // even when no rows remain, so the next call can come back empty.
                        wapper.isEnd = page.size() < HistoryModel.PAGE_SIZE;
                        if (showProgress) {
                            view.hideLoading();
                        }
                        // The flag reports only whether this page was empty; a short page that is
                        // not empty is recorded in isEnd but not here.
                        view.onDataLoaded(page.isEmpty());
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (showProgress) {
                            view.hideLoading();
                        }
                        view.showError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * 列表已显示：这一类消息全部记为已读
     */
    public void showItem(Context context, Message first, HistoryListWapper<Message> wapper) {
        // Without a first message or its type there is nothing to mark, and the loaded items stay
        // as they are.
        if (first == null || first.message_type == null) {
            return;
        }
        model.markRead(context, first.message_type);
        // The loaded items are brought in line with the stored read state without reloading the
        // list.
        for (Message message : wapper.items) {
            message.is_read = 1;
        }
    }
}
