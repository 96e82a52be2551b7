/*
 * Declares the operations the message-theme presenter relies on, as RxJava observables where work
 * is asynchronous. They cover cached and network paging of themes, read marking, posting and
 * removing comments, and homework status lookups whose results are merged into themes and written
 * to local storage.
 */
package com.ralnodor.hdketang.message.theme;

import android.support.annotation.NonNull;

import rx.Observable;

import com.ralnodor.hdketang.mvp.base.BaseDataSource;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.ThemeComment;

import java.util.List;

public interface MessageDataSource extends BaseDataSource{

    Observable<List<MessageTheme>> getCachedMessages(int limit);

    Observable<List<MessageTheme>> fetchMessages(CircleListWapper<MessageTheme> wapper);

    Observable<Boolean> markMessageRead(MessageTheme theme);

    Observable<ThemeComment> postComment(ThemeComment comment);

    Observable<HWContentStatus> fetchHwStatus(String hwMsgIds);

    Observable<List<MessageTheme>> fetchMessagesAfter(List<MessageTheme> messageThemes);

    @NonNull
    List<MessageTheme> removeDuplicates(List<MessageTheme> messageThemeList1, List<MessageTheme> messageThemeList2);


    void clearCache();

    boolean cacheHwStatus(HWContentStatus hwContentStatus);

    boolean applyReadInfo(HWContentStatus hwContentStatus, String hwMsgIds);

    boolean applyHwStatus(List<MessageTheme> messageThemeList, HWContentStatus hwContentStatus);

    /**
     * Callers pass the number of themes already loaded, 0 for a refresh, and MessageRepository
     * uses it as the first argument of its paged theme query.
     */
    Observable<List<MessageTheme>> getCachedPage(int messageThemeList);

    /**
     * Takes a comment id: the presenter's delete flow calls it, and MessageRepository deletes that
     * comment through MessageApi.
     */
    Observable<Boolean> submitHwStatus(String cid);

    void clearAllData();

    boolean cacheMessage(MessageTheme messageTheme);

    void cacheComment(ThemeComment mComment);

    void removeComment(String comment_id);


}
