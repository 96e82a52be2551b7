/*
 * Wraps three HomeworkApi callback calls as Observables that emit one value and complete, or
 * signal the Volley error. The unread-names reply is turned into contact entries through FriendDao
 * lookups before it is emitted. Each Observable is created lazily, so a request is sent on every
 * subscription and none without one.
 */
package com.ralnodor.hdketang.module.homework.notify.remind;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.CommonType;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.UnReadInfo;
import com.ralnodor.hdketang.homework.HomeworkApi;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * 催办的数据层：未读名单（HomeworkApi.loadUnReadInfo）、通知未读提醒（sendThemeNotice，/message/sendRemind）、
 * 未交作业提醒（sendUnsubmittedReminder，经 MessageSender 发给未交作业学生的家长）。
 */
public class RemindModel {

    public Observable<List<CommonType>> loadUnread(final String themeId, final int offset, final int pageSize) {
        return Observable.create(new Observable.OnSubscribe<List<CommonType>>() {
            @Override
            public void call(final Subscriber<? super List<CommonType>> subscriber) {
                // The call is made when subscribed, not when loadUnread is called, so subscribing
                // twice queries twice.
                HomeworkApi.loadUnReadInfo(themeId, offset, pageSize, new Response.Listener<UnReadInfo>() {
                    @Override
                    public void onResponse(UnReadInfo info) {
                        subscriber.onNext(toContacts(info));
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

    /**
     * 未读的人转为名单项：姓名和头像取自通讯录，电话取自其孩子账号对应的记录；通讯录里没有的人略去
     */
    List<CommonType> toContacts(UnReadInfo info) {
        List<CommonType> contacts = new ArrayList<CommonType>();
        // A null reply gives an empty list, which is still emitted as a normal result.
        if (info == null) {
            return contacts;
        }
        FriendDao friendDao = new FriendDao();
        for (String userId : info.getUnReadList()) {
            Friend friend = friendDao.getFriendById(UxinApplication.getContext(), userId);
            // Ids that are not stored locally as friends are skipped, so the result can be shorter
            // than the unread list.
            if (friend == null) {
                continue;
            }
            // The friend's register name is matched against children accounts, and with no match
            // the entry has no phone number.
            Friend child = friendDao.getLocalFriendByChildrenAccount(friend.getRegisterName());
            CommonType contact;
            try {
                // The user id must parse as an int. An id such as "u12" throws, and that person is
                // skipped rather than failing the whole list.
                contact = new CommonType(Integer.parseInt(friend.getUserId()), friend.getRealName(),
                        child == null ? null : child.getMobile());
            } catch (NumberFormatException e) {
                continue;
            }
            contact.setIcon(friend.getHeader_image_url());
            contacts.add(contact);
        }
        return contacts;
    }

    public Observable<Message> remindUnread(final MessageTheme notice) {
        return Observable.create(new Observable.OnSubscribe<Message>() {
            @Override
            public void call(final Subscriber<? super Message> subscriber) {
                // Subscribing again sends the reminder again, since each subscription runs this
                // call.
                HomeworkApi.sendThemeNotice(notice, listener(subscriber), errorListener(subscriber));
            }
        });
    }

    public Observable<Message> remindUnsubmitted(final HWContent homework) {
        return Observable.create(new Observable.OnSubscribe<Message>() {
            @Override
            public void call(final Subscriber<? super Message> subscriber) {
                HomeworkApi.sendUnsubmittedReminder(homework, listener(subscriber), errorListener(subscriber));
            }
        });
    }

    /**
     * Shared by both reminder calls: emits one Message, then completes.
     */
    private static Response.Listener<Message> listener(final Subscriber<? super Message> subscriber) {
        return new Response.Listener<Message>() {
            @Override
            public void onResponse(Message response) {
                subscriber.onNext(response);
                subscriber.onCompleted();
            }
        };
    }

    private static Response.ErrorListener errorListener(final Subscriber<? super Message> subscriber) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                subscriber.onError(error);
            }
        };
    }
}
