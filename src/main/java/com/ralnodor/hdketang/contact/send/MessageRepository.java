/*
 * Data layer behind MessagePresenter. It reads and writes per-type drafts through MessageThemeDao,
 * and it remembers the last leave receiver in preferences keyed by the current user. Network sends
 * and template loads are wrapped as Observables that do their work only when subscribed.
 * sendMessage turns the Volley callbacks into Observable events, and sendPerformance calls the
 * flower sender directly on the subscribing thread. loadNetworkTemplates replaces the cached
 * templates of one type with the server's.
 */
package com.ralnodor.hdketang.contact.send;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.api.transfer.MessageSender;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.database.TemplateDao;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.homework.ThemeApi;
import com.ralnodor.hdketang.messagesender.FlowerMessageSender;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * 发送类页面的数据层：草稿（message_theme 中 statu 为 LEVEL_3、每个类型一份）、模板、
 * 请假消息（MessageSender → url_send_for_unxin）、日常表现（FlowerMessageSender：
 * 班级圈小红花 url_bjq_share 与给家长的消息 url_send_for_unxin）。
 */
public class MessageRepository {
    /**
     * One DAO serves every draft and sent-theme operation of this repository.
     */
    private final MessageThemeDao themeDao = new MessageThemeDao();

    /**
     * Uses the application context, so the repository holds no reference to a page.
     */
    private Context context() {
        return UxinApplication.getContext();
    }

    public MessageTheme loadDraft(int messageType) {
        return themeDao.findFirstByType(messageType);
    }

    public boolean saveDraft(MessageTheme theme) {
        return themeDao.saveTheme(theme);
    }

    public void deleteDraft(int messageType) {
        themeDao.deleteByType(messageType);
    }

    private String receiverKey() {
        // Prefixed with the user id so each account on the device keeps its own receiver; for
        // example, user id 123 gives the key 123leave_receiver.
        return UserDbUtil.getCurrentUser(context()).getUserId() + "leave_receiver";
    }

    /**
     * 上次请假发给的老师（只发给一个人时记下）；没有时为通讯录里孩子班级的第一位老师；都没有时为 null
     */
    public Friend getLastReceiver() {
        String id = PrefUtil.getString(context(), receiverKey());
        // With no remembered id, the first friend whose isTeacher is true is used, in the order
        // getAllFriends returns them.
        if (TextUtils.isEmpty(id)) {
            for (Friend friend : new FriendDao().getAllFriends(context())) {
                if (friend.isTeacher()) {
                    return friend;
                }
            }
            return null;
        }
        return new FriendDao().getFriendById(context(), id);
    }

    public void rememberReceiver(SelectInfo selectInfo) {
        // Only a send to a single user is remembered; picking two or more leaves the previous
        // choice in place.
        if (selectInfo != null && selectInfo.user_set != null && selectInfo.user_set.size() == 1) {
            PrefUtil.putString(context(), receiverKey(), selectInfo.user_set.iterator().next());
        }
    }

    /**
     * 发送请假等通知类消息；成功后把它作为已发送的主题存入本地
     */
    public Observable<MessageTheme> sendMessage(final MessageTheme theme) {
        return Observable.create(new Observable.OnSubscribe<MessageTheme>() {
            @Override
            public void call(final Subscriber<? super MessageTheme> subscriber) {
                // Builds the outgoing Message from the theme; is_read is set to 1, the same value
                // HistoryPresenter writes for read messages.
                Message message = new Message();
                message.message_type = theme.message_type;
                message.content = theme.getContent();
                message.select_info = theme.send_info_json;
                message.receiver_id = theme.receiver_id;
                message.is_come = 0;
                message.is_read = 1;
                MessageSender.sendMessage(context(), false, message, new Response.Listener<Message>() {
                    @Override
                    public void onResponse(Message response) {
                        // Example: a new theme with an empty id and a reply carrying message_id m1
                        // ends with both id and message_id m1. A draft that already has id d7
                        // keeps d7 and only gains message_id m1.
                        if (response != null && !TextUtils.isEmpty(response.message_id)) {
                            theme.message_id = response.message_id;
                            if (TextUtils.isEmpty(theme.id)) {
                                theme.id = response.message_id;
                            }
                        }
                        // The theme is stored as sent even when the reply carried no message_id.
                        themeDao.submitTheme(theme);
                        subscriber.onNext(theme);
                        subscriber.onCompleted();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure ends the Observable with the VolleyError itself, which
                        // MessagePresenter hands to the page.
                        subscriber.onError(error);
                    }
                }, null);
            }
        });
    }

    /**
     * 日常表现：发给所选学生及其家长；praise 为 true 时另在班级圈送小红花
     */
    public Observable<Boolean> sendPerformance(final MessageTheme theme, final boolean praise) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    // The pupil ids and their parents' ids are joined with a comma, so receiver_id
                    // covers both groups.
                    String students = theme.getSelect_info().buildUserIds();
                    FriendDao friendDao = new FriendDao();
                    // getChildIdsOfParents gives the parents of the given pupils
                    String parents = friendDao.getChildIdsOfParents(context(), students);
                    theme.receiver_id = friendDao.getReceiverIds(context(), students + "," + parents);
                    // The two sends run one after the other on the subscribing thread. A
                    // VolleyError from either one ends the Observable with onError, and a
                    // sendFlower failure comes after the message has already gone.
                    FlowerMessageSender.sendUnxinMessage(theme);
                    if (praise) {
                        FlowerMessageSender.sendFlower(theme);
                    }
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                } catch (VolleyError e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    public Observable<List<TemplateContent>> loadCachedTemplates(final int templateType) {
        return Observable.create(new Observable.OnSubscribe<List<TemplateContent>>() {
            @Override
            public void call(Subscriber<? super List<TemplateContent>> subscriber) {
                try {
                    // The template table takes the type as a string, so type 1 is queried as "1".
                    subscriber.onNext(new TemplateDao(context()).queryContentsByType(String.valueOf(templateType)));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * 从服务器取模板并替换本地缓存
     */
    public Observable<List<TemplateContent>> loadNetworkTemplates(final int templateType) {
        return Observable.create(new Observable.OnSubscribe<List<TemplateContent>>() {
            @Override
            public void call(Subscriber<? super List<TemplateContent>> subscriber) {
                try {
                    // A synchronous server call; it runs on whatever thread subscribes, which
                    // MessagePresenter sets to the io scheduler.
                    List<TemplateContent> data = ThemeApi.getTemplateContents(templateType);
                    TemplateDao templateDao = new TemplateDao(context());
                    // The old rows of this type are deleted before the save, so a null reply
                    // leaves the cache for this type empty.
                    templateDao.deleteContentsByType(String.valueOf(templateType));
                    if (data != null) {
                        templateDao.saveContents(data);
                    }
                    // data may be null here; MessagePresenter does not show a null list.
                    subscriber.onNext(data);
                    subscriber.onCompleted();
                } catch (VolleyError e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
