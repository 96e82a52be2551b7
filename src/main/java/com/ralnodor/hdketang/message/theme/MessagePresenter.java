/*
 * Drives the message-theme screen: each public method shows progress on MessageView, runs
 * MessageDataSource work on the RxJava io scheduler, changes the shared CircleListWapper or
 * MessageTheme objects inside doOnNext steps, then reports back on the main thread. The paging
 * methods append a page to wapper and start loadHwStatuses, a separate chain that fetches homework
 * status for that page, merges read info into it, copies it onto wapper's themes and caches it
 * before asking the view to redraw. Comment and read actions update the in-memory theme first and
 * then persist it through the data source.
 */
package com.ralnodor.hdketang.message.theme;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.mvp.base.BasePresenter;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.entity.ICircle;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.homework2.ThemeSorter;
import com.ralnodor.hdketang.util.ListUtils;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.utils.LogUtil;
import rx.android.schedulers.AndroidSchedulers;

import java.util.List;

/**
 * Holds the current user, read once at construction, because sendComment and markAsRead compare
 * sender ids and record parent ids against it.
 */
public class MessagePresenter extends BasePresenter {

    private final MessageDataSource dataSource;
    private final MessageView view;

    private final boolean isTeacher;
    private final User currentUser;

    /**
     * UserDbUtil must return a non-null current user here, since isTeacher is called on it at
     * once.
     */
    public MessagePresenter(MessageDataSource dataSource, MessageView view) {
        super(dataSource, view);
        this.dataSource = dataSource;
        this.view = view;
        currentUser = UserDbUtil.getCurrentUser(UxinApplication.getContext());
        isTeacher = currentUser.isTeacher();
    }

    /**
     * Prefers the cached page; only when it is null or empty does it go to the network for themes
     * older than the last item of wapper, so wapper.items must then be non-empty.
     */
    @Nullable
    private Observable<List<MessageTheme>> chooseMessageSource(List<MessageTheme> messageThemes, CircleListWapper<MessageTheme> wapper) {
        return messageThemes == null || messageThemes.size() == 0 ?
                dataSource.fetchMessages(wapper) : Observable.just(messageThemes);
    }

    /**
     * Builds a comma-separated list of the non-empty submit ids, for example ids 11, empty and 12
     * give 11,12, and returns an empty string for a null or empty list or if reading an id throws.
     */
    private String joinSubmitIds(List<MessageTheme> messageThemes) {
        String ids = "";

        try {
            if (messageThemes != null && messageThemes.size() > 0) {

                StringBuilder sb = new StringBuilder();
                for (ICircle circle : messageThemes) {
                    String submitId = circle.getSubmitId();
                    if (!TextUtils.isEmpty(submitId)) {
                        sb.append(submitId).append(",");
                    }
                }
                ids = sb.toString();
                // Each appended id is followed by a comma, so this drops the final one: 11,12,
                // becomes 11,12.
                if(!TextUtils.isEmpty(ids) && ids.lastIndexOf(",") != -1){
                    ids = ids.substring(0, ids.length()-1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Runs as its own chain whose Subscription is not returned, so the caller cannot cancel it;
     * wapper.items is read when a status arrives, so the status is applied to every theme loaded
     * by then, not only to messageThemes.
     */
    private void loadHwStatuses(final CircleListWapper<MessageTheme> wapper, List<MessageTheme> messageThemes) {
        final String ids = joinSubmitIds(messageThemes);

        Observable.just(ids).subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<HWContentStatus>>() {
                    // An empty id string completes without emitting, so no network call is made
                    // and showMessages is not called.
                    @Override
                    public Observable<HWContentStatus> call(String s) {
                        return TextUtils.isEmpty(s) ? Observable.<HWContentStatus>empty() : dataSource.fetchHwStatus(s);
                    }
                })
                .doOnNext(new Action1<HWContentStatus>() {
                    // Read info is merged into the status first because applyHwStatus derives
                    // is_post_read from the is_marking values written here; ids is the same string
                    // that was sent to fetchHwStatus.
                    @Override
                    public void call(HWContentStatus status) {
                        if (status != null) {
                            dataSource.applyReadInfo(status, ids);
                        }
                    }
                })
                .doOnNext(new Action1<HWContentStatus>() {
                    // Copies the status counts and marking onto the matching themes of
                    // wapper.items in memory.
                    @Override
                    public void call(HWContentStatus status) {
                        if (status != null) {
                            dataSource.applyHwStatus(wapper.items, status);
                        }
                    }
                })
                .doOnNext(new Action1<HWContentStatus>() {
                    // Persists the merged read status to the local theme store after the in-memory
                    // themes are updated.
                    @Override
                    public void call(HWContentStatus status) {
                        if (status != null) {
                            dataSource.cacheHwStatus(status);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HWContentStatus>() {
                    // One redraw per emitted status; the data is already on the themes, so the
                    // view only needs to refresh.
                    @Override
                    public void onNext(HWContentStatus status) {
                        view.showMessages();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.showError(convertError(e));
                    }

                    @Override
                    public void onCompleted() {
                        LogUtil.d("onCompleted");
                    }
                });
    }

    /**
     * Appends the next cached page after the themes already in wapper, starts the status lookup
     * for it, then clears the new-message state and reports to the view; no network fetch happens
     * here.
     */
    public Subscription loadLocalMessages(final CircleListWapper<MessageTheme> wapper) {
        view.showLoading();
        // The offset is wapper.items.size() at call time; with MessageRepository the cached page
        // is read while this method runs, before subscribeOn moves the rest of the chain to io.
        return dataSource.getCachedMessages(wapper.items.size())
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<List<MessageTheme>>() {
                    @Override
                    public void call(List<MessageTheme> messageThemes) {
                        // The page appended to wapper is a fresh MessageThemeDao read at offset
                        // wapper.items.size(), taken before addOldData grows wapper, with the same
                        // arguments MessageRepository uses for the cached query.
                        if (messageThemes != null) {
                            new ThemeSorter().sort(messageThemes, 2);
                            List<MessageTheme> messageThemeList = new MessageThemeDao().listThemesByTypePaged(wapper.items.size(), 10);
                            wapper.addOldData(messageThemeList);
                            loadHwStatuses(wapper, messageThemeList);
                        }
                    }
                })
                .doOnNext(new Action1<List<MessageTheme>>() {
                    // Runs after the page is appended; with MessageRepository it marks the cached
                    // themes read and resets the new-state code in AppNewStateDao.
                    @Override
                    public void call(List<MessageTheme> messageThemes) {
                        dataSource.clearAllData();
                    }
                })
                .map(new Func1<List<MessageTheme>, Boolean>() {
                    // The flag handed to showHasMore is the negation of ListUtils.isNotEmpty on
                    // the page just read.
                    @Override
                    public Boolean call(List<MessageTheme> messageThemes) {
                        return !ListUtils.isNotEmpty(messageThemes);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    // Loading is hidden on both the value path and the error path, so one terminal
                    // signal from the single cached read always clears the progress view.
                    @Override
                    public void onNext(Boolean isHasMore) {
                        view.hideLoading();
                        view.showHasMore(isHasMore);
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(convertError(e));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * Posts draft, then on io attaches the server's comment to theme, caches it, updates theme's
     * read state when a parent comments on someone else's theme, and persists theme; the view
     * learns of success only after all of these steps.
     */
    public Subscription sendComment(final MessageTheme theme, final ThemeComment draft) {
        view.showLoading();
        return dataSource.postComment(draft)
                .subscribeOn(Schedulers.io())

                .doOnNext(new Action1<ThemeComment>() {
                    // The display names are copied from draft onto the returned comment before it
                    // joins theme.commentList.
                    @Override
                    public void call(ThemeComment themeComment) {
                        themeComment.true_name = draft.true_name;
                        themeComment.reply_true_name = draft.reply_true_name;
                        theme.commentList.add(themeComment);
                    }
                })
                .doOnNext(new Action1<ThemeComment>() {
                    @Override
                    public void call(ThemeComment themeComment) {
                        dataSource.cacheComment(themeComment);
                    }
                })
                .doOnNext(new Action1<ThemeComment>() {
                    // Self-sent means theme.sender_id is non-empty and equals the current user id;
                    // for example sender u1 with user u1 skips the update, and an empty sender id
                    // always counts as not self-sent.
                    @Override
                    public void call(ThemeComment comment) {
                        String senderId = theme.sender_id;
                        String userId = currentUser.getUserId();
                        boolean isSelfSend = !TextUtils.isEmpty(senderId) && senderId.equals(userId);


                        if (!isSelfSend) {
                            if (currentUser.isParent()) {
                                // no_read_num rises only on this parent's first post, when
                                // is_post_read goes from 0 to 1; addParentId runs on every
                                // comment.
                                if (theme.is_post_read == 0) {
                                    theme.no_read_num++;
                                    theme.is_post_read = 1;
                                }
                                theme.addParentId(currentUser.getUserId());
                            }
                        }
                    }
                })
                .doOnNext(new Action1<ThemeComment>() {

                    // Repeats the self-send test; theme is persisted only when someone else sent
                    // it, whatever the current user's role.
                    @Override
                    public void call(ThemeComment comment) {
                        String senderId = theme.sender_id;
                        String userId = currentUser.getUserId();
                        boolean isSelfSend = !TextUtils.isEmpty(senderId) && senderId.equals(userId);

                        if (!isSelfSend) {
                            dataSource.cacheMessage(theme);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ThemeComment>() {
                    @Override
                    public void onNext(ThemeComment comment) {
                        view.hideLoading();
                        view.showCommentSent();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(convertError(e));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * Reads the first cached page at offset 0 and asks for themes newer than its first item; with
     * MessageRepository, fetchMessagesAfter emits that cached page back when the network gives
     * nothing, so the rest of the chain runs as in loadLocalMessages.
     */
    public Subscription refreshMessages(final boolean isShowProgress, final CircleListWapper<MessageTheme> wapper) {
        // isShowProgress gates both showLoading here and hideLoading in the subscriber, so a
        // silent refresh never touches the progress view.
        if(isShowProgress){
            view.showLoading();
        }

        return dataSource.getCachedPage(0).
                subscribeOn(Schedulers.io())
                .flatMap(new Func1<List<MessageTheme>, Observable<List<MessageTheme>>>() {
                    @Override
                    public Observable<List<MessageTheme>> call(List<MessageTheme> messageThemes) {
                        return dataSource.fetchMessagesAfter(messageThemes);
                    }
                })

                .doOnNext(new Action1<List<MessageTheme>>() {
                    @Override
                    public void call(List<MessageTheme> messageThemes) {
                        // Same append as loadLocalMessages: the page added to wapper is re-read
                        // from MessageThemeDao at the current item count, not taken from the
                        // fetched list.
                        if (messageThemes != null) {
                            new ThemeSorter().sort(messageThemes, 2);
                            List<MessageTheme> messageThemeList = new MessageThemeDao().listThemesByTypePaged(wapper.items.size(), 10);
                            wapper.addOldData(messageThemeList);
                            loadHwStatuses(wapper, messageThemeList);
                        }
                    }
                }).doOnNext(new Action1<List<MessageTheme>>() {
                    @Override
                    public void call(List<MessageTheme> messageThemes) {
                        dataSource.clearAllData();
                    }
                })
                .map(new Func1<List<MessageTheme>, Boolean>() {
                    @Override
                    public Boolean call(List<MessageTheme> messageThemes) {
                        return !ListUtils.isNotEmpty(messageThemes);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean isHasMore) {
                        if(isShowProgress){
                            view.hideLoading();
                        }
                        view.showHasMore(isHasMore);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(isShowProgress){
                            view.hideLoading();
                        }
                        view.showError(convertError(e));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * No Subscription is returned. On a successful server mark, theme gets is_post_read 1,
     * no_read_num one higher and the current user as a parent id, then is persisted; on failure
     * nothing changes and the view only hides progress.
     */
    public void markAsRead(final MessageTheme theme){
        view.showLoading();

        dataSource.markMessageRead(theme)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        if (success) {
                            theme.is_post_read = 1;
                            theme.no_read_num++;

                            theme.addParentId(currentUser.getUserId());
                        }
                    }
                })
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        if (success) {
                            dataSource.cacheMessage(theme);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean success) {
                        view.hideLoading();
                        if(success) {
                            view.showMarkedRead();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(convertError(e));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * Loads the page after the themes in wapper: the cached page at that offset if it has rows,
     * otherwise an older page from the network through chooseMessageSource.
     */
    public Subscription loadMoreMessages(final boolean isShowProgress, final CircleListWapper<MessageTheme> wapper) {
        if(isShowProgress){
            view.showLoading();
        }

        return dataSource.getCachedPage(wapper.items.size()).
                subscribeOn(Schedulers.io())
                .flatMap(new Func1<List<MessageTheme>, Observable<List<MessageTheme>>>() {
                    @Override
                    public Observable<List<MessageTheme>> call(List<MessageTheme> messageThemes) {
                        return chooseMessageSource(messageThemes, wapper);
                    }
                })
                .doOnNext(new Action1<List<MessageTheme>>() {
                    @Override
                    public void call(List<MessageTheme> messageThemes) {
                        //save messageThemeList
                        if (messageThemes != null) {
                            List<MessageTheme> messageThemeList;
                            // Past 50 loaded themes, the result of the three-argument sort is
                            // appended directly; at 50 or fewer the two-argument sort is called
                            // and a MessageThemeDao page re-read at the current count is appended.
                            // For example 60 loaded themes take the first branch and 30 take the
                            // second.
                            if (wapper.items.size() > 50) {
                                messageThemeList = new ThemeSorter().sort(messageThemes, 2, 2);
                            } else {
                                new ThemeSorter().sort(messageThemes, 2);
                                messageThemeList = new MessageThemeDao().listThemesByTypePaged(wapper.items.size(), 10);
                            }
                            wapper.addOldData(messageThemeList);
                            loadHwStatuses(wapper, messageThemeList);
                        }
                    }
                }).doOnNext(new Action1<List<MessageTheme>>() {
                    // With MessageRepository this trims the cached themes through trimIfExceeded;
                    // unlike the other loaders it does not clear the new-message state.
                    @Override
                    public void call(List<MessageTheme> messageThemes) {
                        dataSource.clearCache();
                    }
                })
                .map(new Func1<List<MessageTheme>, Boolean>() {
                    // Here the flag is true only when the source emitted null, which fetchMessages
                    // does when no theme list came back; an empty list gives false.
                    @Override
                    public Boolean call(List<MessageTheme> messageThemes) {
                        return messageThemes == null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean isHasMore) {
                        if(isShowProgress){
                            view.hideLoading();
                        }
                        view.showHasMore(isHasMore);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(isShowProgress){
                            view.hideLoading();
                        }
                        view.showError(convertError(e));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * Deletes comment on the server through submitHwStatus, which takes the comment id; only on
     * success is it removed from theme in memory and then from the local comment table.
     */
    public void deleteComment(final MessageTheme theme, final ThemeComment comment){
        view.showLoading();

        dataSource.submitHwStatus(comment.comment_id)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        if (success) {
                            theme.removeComment(comment);
                        }
                    }
                })
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        if (success) {
                            dataSource.removeComment(comment.comment_id);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean success) {
                        // A false result, where the server did not report success, is shown as a
                        // VolleyError with no message.
                        view.hideLoading();
                        if(success) {
                            view.showDeleteSuccess();
                        } else {
                            view.showError(new VolleyError());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(convertError(e));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }
}
