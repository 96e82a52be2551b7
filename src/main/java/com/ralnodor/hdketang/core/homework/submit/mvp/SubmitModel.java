/*
 * Stores and sends a student's homework submission as a MessageTheme. The draft methods read and
 * write the local table synchronously on the caller's thread. submit and modify return cold
 * observables that send one Volley request per subscription and update the local copy on success.
 * SubmitPresenter subscribes to one of them after the attachments are uploaded.
 */
package com.ralnodor.hdketang.core.homework.submit.mvp;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.constant.Level;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.homework.ThemeSubmitApi;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.listener.LocalProcessor;

import rx.Observable;
import rx.Subscriber;

/**
 * 作业提交的数据层。草稿存于 message_theme（statu 为 LEVEL_3，同一作业只留一份）；
 * 新提交走 ThemeSubmitApi.submitThemeWithLocal（/homework/submitHomeworkWithParent），
 * 修改走 ThemeSubmitApi.submitTheme（/homework/submitHomework，以提交记录 id 为 message_id）。
 */
public class SubmitModel {
    private final MessageThemeDao themeDao = new MessageThemeDao();

    /**
     * 某条作业（message_id）的提交草稿；没有时为 null
     */
    public MessageTheme loadDraft(String messageId) {
        try {
            // Any exception, including a failed query, yields null, the same result as having no
            // draft.
            QueryBuilder<MessageTheme, String> builder = AppDatabase.getInstance(UxinApplication.getContext())
                    .getQueryBuilder(MessageTheme.class);
            builder.where().eq(MessageTheme.MESSAGE_ID, messageId).and().eq(MessageTheme.STATU, Level.LEVEL_3);
            // Because only one draft is kept per homework, the single object returned is that
            // draft.
            return AppDatabase.getInstance(UxinApplication.getContext()).queryObject(MessageTheme.class, builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean saveDraft(MessageTheme theme) {
        // Returns MessageThemeDao.saveTheme's result unchanged to SubmitPresenter.
        return themeDao.saveTheme(theme);
    }

    /**
     * 删除某条作业的提交草稿
     */
    public void deleteDraft(String messageId) {
        // The draft is read first because the delete needs its message_type; with no draft,
        // nothing is deleted.
        MessageTheme draft = loadDraft(messageId);
        if (draft != null) {
            themeDao.deleteByTypeAndMessage(draft.message_type, messageId);
        }
    }

    /**
     * 新提交；服务器返回的提交记录在回调前写入本地
     */
    public Observable<MessageTheme> submit(final MessageTheme theme) {
        // Nothing is sent until subscription, and each new subscription sends again.
        return Observable.create(new Observable.OnSubscribe<MessageTheme>() {
            @Override
            public void call(final Subscriber<? super MessageTheme> subscriber) {
                ThemeSubmitApi.submitThemeWithLocal(theme, new Response.Listener<MessageTheme>() {
                    @Override
                    public void onResponse(MessageTheme response) {
                        subscriber.onNext(response);
                        subscriber.onCompleted();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        subscriber.onError(error);
                    }
                }, new LocalProcessor<MessageTheme>() {
                    @Override
                    public void save2Local(Context context, MessageTheme data) throws DBError {
                        // A null body skips the local write. A false result from submitTheme is
                        // thrown as a DBError.
                        if (data != null && !themeDao.submitTheme(data)) {
                            throw new DBError("保存提交记录失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * 修改已提交的作业
     */
    public Observable<MessageTheme> modify(final MessageTheme theme) {
        return Observable.create(new Observable.OnSubscribe<MessageTheme>() {
            @Override
            public void call(final Subscriber<? super MessageTheme> subscriber) {
                ThemeSubmitApi.submitTheme(theme, new Response.Listener<MessageTheme>() {
                    @Override
                    public void onResponse(MessageTheme response) {
                        // Stores and emits the theme that was sent, not the server response, so
                        // the caller gets back its own edited content; submitTheme's boolean is
                        // not checked here.
                        themeDao.submitTheme(theme);
                        subscriber.onNext(theme);
                        subscriber.onCompleted();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        subscriber.onError(error);
                    }
                });
            }
        });
    }
}
