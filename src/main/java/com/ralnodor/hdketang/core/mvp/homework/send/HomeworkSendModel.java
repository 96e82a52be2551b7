/*
 * Keeps a teacher's homework draft in the local database and sends the finished homework for
 * HomeworkSendPresenter. The draft methods run synchronously on the caller's thread. send returns
 * a cold observable that makes one request per subscription, and saveSent records the result and
 * broadcasts a reload.
 */
package com.ralnodor.hdketang.core.mvp.homework.send;

import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.constant.Level;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.homework.HomeworkApi;
import com.valrivel.common.utils.GsonUtil;

import rx.Observable;
import rx.Subscriber;

/**
 * 发送作业的数据层：草稿存于 hw_content（statu 为 LEVEL_3 的一行），发送走 HomeworkApi.sendHomework（url_send_homework）。
 */
public class HomeworkSendModel {

    /**
     * 读取草稿；没有时返回 null
     */
    public HWContent loadDraft() {
        try {
            QueryBuilder<HWContent, Integer> qb = AppDatabase.getInstance(UxinApplication.getContext())
                    .getQueryBuilder(HWContent.class);
            qb.where().eq("statu", Level.LEVEL_3);
            // Returns the single row found with statu LEVEL_3; any exception yields null, the same
            // as having no draft.
            return AppDatabase.getInstance(UxinApplication.getContext()).queryObject(HWContent.class, qb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 保存草稿（只保留一份）
     */
    public boolean saveDraft(HWContent content) {
        // select_info is serialized into send_info_json first, so the selection is stored with the
        // draft as JSON.
        content.send_info_json = GsonUtil.toJson(content.getSelect_info());
        return new HwContentRepository().insertDraft(content);
    }

    public void deleteDraft() {
        new HwContentRepository().deleteDrafts();
    }

    /**
     * 保存已发送的作业，并通知作业列表刷新
     */
    public void saveSent(HWContent sent) {
        // A null result deletes the drafts instead of inserting anything; the reload broadcast is
        // sent in both cases.
        if (sent != null) {
            new HwContentRepository().insertWithJson(sent);
        } else {
            deleteDraft();
        }
        UxinApplication.getContext().sendBroadcast(new Intent("homework.reloadBroadcast"));
    }

    /**
     * 提交作业；服务器的回答在订阅时送出
     */
    public Observable<HWContent> send(final HWContent content) {
        return Observable.create(new Observable.OnSubscribe<HWContent>() {
            @Override
            public void call(final Subscriber<? super HWContent> subscriber) {
                // Each subscription sends the homework again; the response is emitted once and
                // then the stream completes.
                HomeworkApi.sendHomework(content, new Response.Listener<HWContent>() {
                    @Override
                    public void onResponse(HWContent response) {
                        subscriber.onNext(response);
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
