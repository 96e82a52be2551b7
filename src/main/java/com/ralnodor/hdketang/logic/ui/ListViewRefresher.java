/*
 * Looks up, on an IO thread, the newest local topic of the class last viewed and passes it to the
 * TopicListener on the main thread. Nothing is cached between calls.
 */
package com.ralnodor.hdketang.logic.ui;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.contact.listener.TopicListener;
import com.ralnodor.hdketang.contact.topic.ClassStorage;
import com.ralnodor.hdketang.database.TopicDao;
import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.ralnodor.hdketang.entity.Topic;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 会话列表刷新后，把上次看的班级的最新班级圈动态（本地）显示到班级圈那一行
 */
public class ListViewRefresher {
    private final TopicListener listener;

    public ListViewRefresher(TopicListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        Observable.create(new Observable.OnSubscribe<Topic>() {
            @Override
            public void call(Subscriber<? super Topic> subscriber) {
                SSOClassInfo lastClass = new ClassStorage(UxinApplication.getContext()).getLastClass();
                // With no stored last class, or one without an id, the stream completes with no
                // item and the listener is not called.
                if (lastClass != null && lastClass.classId != null) {
                    Topic topic = new TopicDao().queryFirstTopic(lastClass.classId);
                    if (topic != null) {
                        // At most one topic is emitted per refresh.
                        subscriber.onNext(topic);
                    }
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Topic>() {
                    @Override
                    public void onNext(Topic topic) {
                        // Runs on the main thread because of observeOn.
                        listener.updateTopic(topic);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors from the lookup are only printed, and the listener hears nothing.
                        e.printStackTrace();
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }
}
