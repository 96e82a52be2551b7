/*
 * Implements the message-theme data source with MessageThemeDao and ThemeCommentDao for local
 * storage and MessageQueryService and MessageApi for the network. Cached pages are read eagerly
 * with Observable.just. Most network calls are wrapped in Observable.create and block on whichever
 * thread subscribes, so callers subscribe on a background scheduler. Network theme pages are
 * grouped by MessageDispatcher and written back to themeCache, and the homework status helpers
 * change the passed status and theme objects in place.
 */
package com.ralnodor.hdketang.message.theme;

import android.content.Context;
import android.support.annotation.NonNull;

import rx.Observable;
import rx.Subscriber;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.database.AppNewStateDao;
import com.ralnodor.hdketang.database.MessageDispatcher;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.database.ThemeCommentDao;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.BaseEntity;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.NoticeReadedInfo;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.messagequery.MessageQueryService;
import com.ralnodor.hdketang.request.message.MessageApi;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.http.listener.LocalProcessor;

import java.util.ArrayList;
import java.util.List;

public class MessageRepository implements MessageDataSource{

    private Context context;
    /**
     * 2 for a teacher, 0 otherwise; passed to MessageQueryService.getHwNtList on every network
     * page request.
     */
    private int userRole;
    private final MessageThemeDao themeCache = new MessageThemeDao();
    private final ThemeCommentDao commentDao = new ThemeCommentDao();

    public MessageRepository(Context context) {
        this.context = context;
        userRole = UserDbUtil.getCurrentUser(context).isTeacher() ? 2 : 0;
    }

    @Override
    public Observable<List<MessageTheme>> getCachedMessages(int limit) {
        // The query runs when this method is called, on the caller's thread, because
        // Observable.just takes a value already computed; a later subscribeOn does not move it.
        return Observable.just(themeCache.listThemesByTypePaged(limit, 10));
    }

    @Override
    public Observable<List<MessageTheme>> fetchMessages(final CircleListWapper<MessageTheme> wapper) {
        // Requires a non-empty wapper.items: the create_at of its last theme is the date passed to
        // the query, and get(size - 1) throws on an empty list.
        final MessageTheme theme = wapper.items.get(wapper.items.size() - 1);
        return Observable.create(new Observable.OnSubscribe<List<MessageTheme>>() {

            @Override
            public void call(Subscriber<? super List<MessageTheme>> subscriber) {
                try {

                    String date = theme != null ? theme.create_at : null;

                    List<Message> list = MessageQueryService.getHwNtList(context, 10, date, 10,
                            3, 0, userRole, null);

                    MessageDispatcher.MessageBundle bundle = new MessageDispatcher().collectMessages(list);

                    List<MessageTheme> messageThemeList = null;

                    // Fetched themes are stored only when the list is non-empty and
                    // themeCache.exceedsHistoryLimit(10) is false; the list is emitted either way
                    // and is null when collectMessages returns null.
                    if(bundle != null){
                        messageThemeList = bundle.getNoticeThemes();
                        if (messageThemeList != null && messageThemeList.size() > 0) {
                            if(!themeCache.exceedsHistoryLimit(10)){
                                themeCache.submitThemes(messageThemeList);
                            }
                        }
                    }

                    subscriber.onNext(messageThemeList);
                    subscriber.onCompleted();

                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(new VolleyError("没有更多数据了"));
                }
            }
        });
    }

    @Override
    public Observable<Boolean> markMessageRead(final MessageTheme theme) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {

            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                // Completes through Volley's listener callbacks rather than by blocking; the
                // emitted value is the response's isSuccess flag.
                MessageApi.markMessageRead(theme, new Response.Listener<CodeMessage>() {
                    @Override
                    public void onResponse(CodeMessage response) {
                        subscriber.onNext(response.isSuccess());
                        subscriber.onCompleted();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        subscriber.onError(error);
                    }
                }, null);
            }
        });
    }

    @Override
    public Observable<ThemeComment> postComment(final ThemeComment comment) {
        return Observable.create(new Observable.OnSubscribe<ThemeComment>() {
            @Override
            public void call(Subscriber<? super ThemeComment> subscriber) {

                try {
                    ThemeComment themeComment = MessageApi.sendComment(comment);
                    subscriber.onNext(themeComment);
                    subscriber.onCompleted();
                } catch (VolleyError error) {
                    error.printStackTrace();
                    subscriber.onError(error);
                }
            }
        });
    }

    @Override
    public Observable<HWContentStatus> fetchHwStatus(final String ids) {
        return Observable.create(new Observable.OnSubscribe<HWContentStatus>() {
            @Override
            public void call(Subscriber<? super HWContentStatus> subscriber) {
                try {
                    HWContentStatus status = MessageApi.getContentStatus(ids);
                    subscriber.onNext(status);
                    subscriber.onCompleted();
                } catch (VolleyError error) {
                    error.printStackTrace();
                    subscriber.onError(error);
                }
            }
        });
    }

    @Override
    public Observable<List<MessageTheme>> fetchMessagesAfter(final List<MessageTheme> data) {
        // Never signals an error: the finally block emits exactly once and completes.
        return Observable.create(new Observable.OnSubscribe<List<MessageTheme>>() {

            @Override
            public void call(final Subscriber<? super List<MessageTheme>> subscriber) {
                List<MessageTheme> messageThemeList = null;
                try {
                    String date = null;
                    // The create_at of the first element of data is the date sent to the query;
                    // with null or empty data the date stays null.
                    if (data != null && data.size() > 0) {
                        date = data.get(0).create_at;
                    }

                    final List<Message> list = MessageQueryService.getHwNtList(context, 10, date,
                            10 * 3, 3, 1, userRole, null);

                    MessageDispatcher.MessageBundle bundle =  new MessageDispatcher().collectMessages(list);

                    if(bundle != null){
                        messageThemeList = bundle.getNoticeThemes();
                        // A full page of 30 runs purgeByType(10) before saving, while a shorter
                        // page is saved and then trimOldThemes(10) runs; for example 30 fetched
                        // themes replace the stored ones and 5 are merged in. A null theme list
                        // makes size() throw here, and the catch below absorbs it.
                        if (messageThemeList.size() == 10 * 3) {
                            themeCache.purgeByType(10);

                            themeCache.submitThemes(messageThemeList);
                        } else {
                            themeCache.submitThemes(messageThemeList);
                            themeCache.trimOldThemes(10);

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // When the network gave null or an empty list, or threw, the caller's cached
                    // data is emitted instead.
                    if (messageThemeList == null || messageThemeList.size() == 0) {
                        messageThemeList = data;
                    }
                    subscriber.onNext(messageThemeList);
                    subscriber.onCompleted();

                }
            }
        });
    }

    @Override
    @NonNull
    public List<MessageTheme> removeDuplicates(List<MessageTheme> messageThemeList1, List<MessageTheme> messageThemeList2) {


        if (messageThemeList1 != null && messageThemeList2 != null &&
                messageThemeList1.size() != 3 * 10) {

            List<MessageTheme> uniqueList = new ArrayList<>();
            for (int j = 0; j < messageThemeList1.size(); j++) {
                boolean flag = false;
                for (int k = 0; k < messageThemeList2.size(); k++) {
                    if (messageThemeList1.get(j).message_id.equals(
                            messageThemeList2.get(k).message_id)
                            && messageThemeList1.get(j).create_at.equals(
                            messageThemeList2.get(k).create_at)) {

                        flag = true;
                        break;

                    }

                }
                if (!flag) {
                    uniqueList.add(messageThemeList1.get(j));
                }

            }
            messageThemeList1 = uniqueList;
        }
        return messageThemeList1;

    }

    @Override
    public void clearCache() {
        themeCache.trimIfExceeded(10);
    }

    @Override
    public boolean cacheHwStatus(HWContentStatus hwContentStatus) {
        // Writes the read status of each hw_msgs entry to the stored themes.
        return themeCache.syncReadStatus(hwContentStatus.hw_msgs);
    }

    @Override
    public boolean applyReadInfo(HWContentStatus hwContentStatus, String hwMsgIds) {

        // Blocks on MessageApi.getReadedInfo, so it must run off the main thread; for each
        // read-info entry it sets is_marking on the status entry with the same message_id to the
        // text of is_read. Network errors are swallowed, and the result is false on every path.
        try {
            NoticeReadedInfo info = MessageApi.getReadedInfo(hwMsgIds, true);
            if (info != null && info.hasContent()) {

                List<NoticeReadedInfo.ReadedInfoEntity> infos = info.readedInfoEntityList;

                List<HWContentStatus.HwMsgsEntity> statusInfos = hwContentStatus.hw_msgs;

                int infoSize = infos.size();
                int statusSize = statusInfos.size();
                for (int i = 0; i < infoSize; i++) {
                    NoticeReadedInfo.ReadedInfoEntity infoEntity = infos.get(i);
                    for (int j = 0; j < statusSize; j++) {
                        HWContentStatus.HwMsgsEntity statusEntity = statusInfos.get(j);
                        if (statusEntity.message_id.equals(infoEntity.message_id)) {
                            statusEntity.is_marking = "" + infoEntity.is_read;
                            break;
                        }
                    }
                }

            }
        } catch (VolleyError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean applyHwStatus(List<MessageTheme> messageThemeList, HWContentStatus hwContentStatus) {

        // Matches status entries to themes by theme id against message_id, copying contentStatus,
        // read_num into no_read_num and is_marking into is_post_read; for example total 20 and
        // read_num 20 set is_all_post_read to 1. Returns false on every path.
        if(hwContentStatus == null || !hwContentStatus.hasContent()){
            return false;
        }

        List<HWContentStatus.HwMsgsEntity> mSList = hwContentStatus.hw_msgs;

        MessageTheme mTheme = null;
        int len = mSList.size();
        int mLen = messageThemeList.size();

        for (int i = 0; i < len; i++) {
            HWContentStatus.HwMsgsEntity msgsEntity = mSList.get(i);

            for (int j = 0; j < mLen; j++) {
                mTheme = messageThemeList.get(j);
                if (mTheme.id.equals(msgsEntity.message_id)) {
                    mTheme.contentStatus = msgsEntity;
                    mTheme.no_read_num = msgsEntity.read_num;

                    int count = mTheme.getTotal_num();
                    if(count > 0 && (count == mTheme.no_read_num)) {
                        mTheme.is_all_post_read =1;
                    }
                    mTheme.is_post_read = "1".equals(msgsEntity.is_marking) ? 1 : 0;//是否已经标记过该内容
                    break;
                }
            }
        }

        return false;
    }

    @Override
    public Observable<List<MessageTheme>> getCachedPage(int currentPages) {

        // Read eagerly like getCachedMessages; currentPages is the first argument of the paged
        // query.
        return Observable.just(themeCache.listThemesByTypePaged(currentPages, 10));
    }

    @Override
    public Observable<Boolean> submitHwStatus(final String cid) {
        // Deletes comment cid through MessageApi.deleteComment and emits true only for a non-null
        // result that reports success.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    BaseEntity result = MessageApi.deleteComment(cid);
                    subscriber.onNext(result != null && result.isSuccess());
                } catch (VolleyError error) {
                    error.printStackTrace();
                    subscriber.onError(error);
                }
            }
        });
    }

    @Override
    public void clearAllData() {
        // Marks stored themes read and resets the matching code in AppNewStateDao, both with the
        // argument 10.
        themeCache.markReadByType(10);
        AppNewStateDao appNewStateDao = new AppNewStateDao(context);
        appNewStateDao.resetCodeByType(10);
    }

    @Override
    public boolean cacheMessage(MessageTheme messageTheme) {
        return themeCache.markPostRead(messageTheme);
    }

    @Override
    public void cacheComment(ThemeComment comment) {
        commentDao.insertComment(comment);
    }

    @Override
    public void removeComment(String comment_id) {
        commentDao.deleteByCommentOrRelation(comment_id);
    }

    /**
     * LocalProcessor that saves a list of themes to themeCache; save2Local expects data to be a
     * List of MessageTheme, and the unchecked cast lets an element type mismatch surface only
     * later.
     */
    private class LocalMessageSaver implements LocalProcessor {

       public void saveMessages(Context context, List<MessageTheme> messageThemeList) {
            //save data to db

            themeCache.submitThemes(messageThemeList);
        }

        @Override
        public void save2Local(Context context, Object data) {
            saveMessages(context, (List<MessageTheme>) data);
        }
    }
}
