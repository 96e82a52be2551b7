/*
 * Drives the homework theme screens by turning ThemeService calls into RxJava pipelines whose
 * outcomes are reported to ThemeView. Most public methods share one shape: they show a loading
 * indicator, subscribe on the io scheduler, and run repository side steps in doOnNext stages. They
 * then switch to the Android main thread, hide the indicator and call one view callback, or call
 * showError with getErrorMessage on failure. Paged lists are accumulated in a caller-supplied
 * CircleListWapper whose current item count is the paging offset. The leave-record methods at the
 * end also keep the last loaded wrapper in a field, so a later delete can remove from it.
 */
package com.ralnodor.hdketang.homework.theme;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.constant.ApiUrls;
import com.ralnodor.hdketang.entity.BaseEntity;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.ThemeLike;
import com.ralnodor.hdketang.mvp.base.BasePresenter;
import com.ralnodor.hdketang.homework2.ThemeSorter;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.SynRequest;
import com.valrivel.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题页面Presenter
 */
public class ThemePresenter extends BasePresenter {
    /**
     * Typed handles to the same service and view objects passed to BasePresenter; every pipeline
     * below reads through and reports to these two references.
     */
    private ThemeService repository;
    private ThemeView view;

    public ThemePresenter(ThemeService repository, ThemeView view) {
        super(repository, view);
        this.repository = repository;
        this.view = view;
    }

    /**
     * 载入模板
     */
    public void loadTemplates() {
        // Fetches templates on the io scheduler and delivers them on the main thread; the view
        // work happens in onNext, once per emitted list, and onCompleted adds nothing.
        repository.loadTemplates().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<TemplateContent>>() {
            @Override
            public void onError(Throwable e) {
                // Errors reach the view as the message BasePresenter.getErrorMessage derives from
                // the throwable; the later pipelines report failures the same way.
                view.showError(getErrorMessage(e));
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(List<TemplateContent> templateContents) {
                view.hideLoading();
                view.showTemplates(templateContents);
            }
        });
    }

    /**
     * 回复消息
     */
    public void shareTheme(final MessageTheme theme, final String reply) {
        // The indicator is shown synchronously on the caller's thread before the reply is sent, so
        // both the onNext and onError paths below hide it again.
        view.showLoading();
        repository.replyToTheme(theme, reply).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Boolean success) {
                        view.hideLoading();
                        // A reply that finishes without an exception but reports false is still
                        // treated as a failure; the empty VolleyError carries no server message.
                        if (success) {
                            view.onReplied();
                        } else {
                            view.showError(new VolleyError());
                        }
                    }
                });
    }

    /**
     * 载入列表
     */
    public void loadThemes(final boolean showProgress, final String messageId, final String userName,
                           final CircleListWapper<MessageTheme> circleListWapper) {
        // With showProgress the list is emptied first, so the offset read on the next line becomes
        // 0 and the request reloads from the start. Without it the call appends: 20 items already
        // held give offset 20.
        if (showProgress) {
            view.showLoading();
            circleListWapper.items.clear();
        }
        // The offset is read once, here, while the pipeline is being built; the doOnNext below
        // reads items.size() again when the result arrives on the main thread.
        repository.loadThemes(messageId, circleListWapper.items.size(), userName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<List<MessageTheme>>() {
                    @Override
                    public void call(List<MessageTheme> messageThemes) {
                        // Runs on the main thread. A null or empty page skips the merge but still
                        // flows on to the io step and the completion check below.
                        if (messageThemes != null && messageThemes.size() > 0) {
                            new ThemeSorter().sort(messageThemes, 1);
                            // The rows appended come from the local DAO, read from the current
                            // item count, not from the emitted list; excludeExisting drops any the
                            // wrapper already holds before addOldData appends the rest.
                            List<MessageTheme> themes = new MessageThemeDao().listVisibleThemes(messageId,
                                    circleListWapper.items.size(), userName);
                            // Reassigning the parameter only changes this local variable; the map
                            // stage below still receives the list the service emitted.
                            messageThemes = excludeExisting(circleListWapper.items, themes);
                            circleListWapper.addOldData(messageThemes);
                        }
                    }
                })
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<List<MessageTheme>>() {
                    @Override
                    public void call(List<MessageTheme> messageThemes) {
                        // The observeOn above moves this step back to the io scheduler, and it
                        // runs for every emission, a null page included.
                        repository.clearThemeEntry(messageId);
                    }
                })
                .map(new Func1<List<MessageTheme>, Boolean>() {
                    @Override
                    public Boolean call(List<MessageTheme> messageThemes) {
                        // A null page from the service is the end-of-data signal, so true means
                        // nothing more to load; an empty but non-null list yields false.
                        return messageThemes == null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean isCompleted) {
                        // Mirrors the showLoading at the top: the indicator is hidden only when
                        // this call showed it, on both the success and the error path.
                        if (showProgress) {
                            view.hideLoading();
                        }
                        view.onThemesLoaded(isCompleted);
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
     * 排除已有的主题列表
     */
    private List<MessageTheme> excludeExisting(List<MessageTheme> existing, List<MessageTheme> appended) {
        // If either list is null, appended is returned unchanged, and it may itself be null, so
        // callers must cope with a null result.
        if (existing == null || appended == null) {
            return appended;
        }
        // Membership uses List.contains, so MessageTheme.equals decides what counts as a
        // duplicate, and each check scans the whole existing list. The order of appended is kept:
        // existing [A, B] and appended [B, C] give [C]. Duplicates inside appended itself are not
        // removed.
        List<MessageTheme> result = new ArrayList<>();
        for (MessageTheme theme : appended) {
            if (!existing.contains(theme)) {
                result.add(theme);
            }
        }

        return result;
    }

    /**
     * Access主题资源文件
     */
    public String resolveUrl(String path) {
        // Plain delegation with no scheduler switch; the path is resolved on the caller's thread
        // and returned directly.
        return repository.getThemeResourcePath(path);
    }

    /**
     * 批量发布主题消息
     */
    public void publishThemes(final List<MessageTheme> selected) {
        // No observeOn comes before the subscriber, so both doOnNext stages and the map below run
        // on the io scheduler.
        view.showLoading();
        repository.deleteThemes(selected).subscribeOn(Schedulers.io())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            for (MessageTheme theme : selected) {
                                repository.containsTheme(theme.id, theme.message_id);
                            }
                        }
                    }
                })
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            for (MessageTheme theme : selected) {
                                // Each selected theme's status is updated on the io thread, and
                                // only when deleteThemes reported true.
                                theme.updateStatus();
                            }
                        }
                    }
                })
                .map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        // The service result is combined with isMarkedRead for every selected
                        // theme through the non-short-circuit &=, so every theme is checked even
                        // after a false. True followed by themes reporting true then false gives
                        // false; an empty selection returns the service result unchanged. A null
                        // Boolean would throw on unboxing and reach onError.
                        for (MessageTheme theme : selected) {
                            aBoolean &= repository.isMarkedRead(theme.message_id);
                        }
                        return aBoolean;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean isPublished) {
                        view.hideLoading();
                        // isPublished is the combined value from the map, and a false is passed to
                        // the view as is, not turned into an error.
                        view.onPublished(isPublished);
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * 删除主题
     */
    public void deleteTheme(final String themeId, final CircleListWapper<MessageTheme> circleListWapper) {
        // Overload that works on a caller-supplied wrapper; the leave-record overload near the end
        // removes from the leaveList field instead.
        view.showLoading();
        repository.restoreTheme(themeId)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        // Runs on the io thread. The next stage, after observeOn, runs on the main
                        // thread, and both act only when restoreTheme emitted true.
                        if (aBoolean) {
                            repository.isThemeDraft(themeId);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            // refreshList is handed the caller's wrapper on the main thread, after
                            // the io step has finished for the same emission.
                            repository.refreshList(circleListWapper);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean isDeleted) {
                        view.hideLoading();
                        if (isDeleted) {
                            view.onThemeDeleted();
                        } else {
                            view.showError(new VolleyError());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * 添加点赞
     */
    public void addLike(final MessageTheme messageTheme, final ThemeLike newLike) {
        view.showLoading();
        // The like emitted by submitLike, not newLike, is what both later steps receive, so the
        // model ends up holding whatever object the service returns.
        repository.submitLike(newLike).subscribeOn(Schedulers.io())
                .doOnNext(new Action1<ThemeLike>() {
                    @Override
                    public void call(ThemeLike themeLike) {
                        repository.removeLike(themeLike);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<ThemeLike>() {
                    @Override
                    public void call(ThemeLike themeLike) {
                        // The like is appended on the main thread. A failed submission goes to
                        // onError before this step, leaving likeList unchanged.
                        messageTheme.likeList.add(themeLike);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ThemeLike>() {
                    @Override
                    public void onNext(ThemeLike like) {
                        view.hideLoading();
                        view.onLiked();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * 删除点赞
     */
    public void removeLike(final MessageTheme messageTheme, final ThemeLike selectedLike) {
        view.showLoading();
        repository.deleteComment(selectedLike.digid).subscribeOn(Schedulers.io())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean deleted) {
                        if (deleted) {
                            repository.isLiked(selectedLike.digid);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean deleted) {
                        if (deleted) {
                            // List.remove(Object) drops the first element equal to selectedLike.
                            // If none matches, the list stays as it is and onUnliked is still
                            // called.
                            messageTheme.likeList.remove(selectedLike);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean isDeleted) {
                        view.hideLoading();
                        if (isDeleted) {
                            view.onUnliked();
                        } else {
                            view.showError(new VolleyError());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * 添加评论
     */
    public void addComment(final MessageTheme messageTheme, final ThemeComment newComment) {
        view.showLoading();
        // The same three-stage pattern as addLike: an io-side repository step, then a main-thread
        // model update, then the view callback.
        repository.submitComment(newComment).subscribeOn(Schedulers.io())
                .doOnNext(new Action1<ThemeComment>() {
                    @Override
                    public void call(ThemeComment themeComment) {
                        repository.saveComment(themeComment);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<ThemeComment>() {
                    @Override
                    public void call(ThemeComment themeComment) {
                        // The comment the service emitted is added on the main thread, after the
                        // io step has run for it.
                        messageTheme.commentList.add(themeComment);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ThemeComment>() {
                    @Override
                    public void onNext(ThemeComment comment) {
                        view.hideLoading();
                        view.onCommentAdded();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {
                        LogUtil.d("on completed");
                    }
                });
    }

    /**
     * 删除评论
     */
    public void deleteComment(final MessageTheme messageTheme, final ThemeComment themeComment) {
        view.showLoading();
        // The thread order here is: the result is delivered to the main thread and the comment is
        // removed from the model there, then back to io for the repository step, then main again
        // for the view callback.
        repository.cancelLike(themeComment.comment_id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            messageTheme.removeComment(themeComment);
                        }
                    }
                })
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            repository.hasComment(themeComment.comment_id);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean isDeleted) {
                        view.hideLoading();
                        if (isDeleted) {
                            view.onCommentDeleted();
                        } else {
                            view.showError(new VolleyError());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * 设置为优秀作业
     */
    public void markExcellent(final MessageTheme messageTheme) {
        view.showLoading();
        repository.reportTheme(messageTheme.id).subscribeOn(Schedulers.io())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            // No observeOn comes before this step, so the flag is set on the io
                            // thread before the main-thread callback runs; a false result leaves
                            // it untouched.
                            messageTheme.is_excellent = 1;
                        }
                    }
                })
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            repository.isThemeSaved(messageTheme.id);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean isMarked) {
                        view.hideLoading();
                        // A call that completes but returns false reaches the view as a generic
                        // error, and is_excellent keeps its previous value.
                        if (isMarked) {
                            view.onExcellentMarked();
                        } else {
                            view.showError(new VolleyError());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * 取消优秀作业
     */
    public void unmarkExcellent(final MessageTheme messageTheme) {
        view.showLoading();
        repository.unfollowTheme(messageTheme.id).subscribeOn(Schedulers.io())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            // Counterpart of markExcellent: the flag is set to 0 on the io thread,
                            // and only when the service returns true.
                            messageTheme.is_excellent = 0;
                        }
                    }
                })
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            repository.isThemeHidden(messageTheme.id);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean isRemoved) {
                        view.hideLoading();
                        if (isRemoved) {
                            view.onExcellentUnmarked();
                        } else {
                            view.showError(new VolleyError());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * 刷新主题状态
     */
    public void updateThemeState(final boolean showProgress, final String themeId,
                                 final CircleListWapper<MessageTheme> circleListWapper) {
        // The indicator is shown and hidden only when showProgress is true, so callers can refresh
        // the state without a visible spinner.
        if (showProgress) {
            view.showLoading();
        }
        repository.queryThemeState(themeId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean isSaved) {
                        if (showProgress) {
                            view.hideLoading();
                        }
                        // The Boolean from queryThemeState is passed straight to the view; false
                        // is not treated as an error here.
                        view.onStateUpdated(isSaved);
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
     * 删除草稿数据
     */
    public void removeDraft(String userName) {
        // Calls the service directly, with no scheduler switch, loading indicator or view
        // callback.
        repository.deleteDraft(userName);
    }

    // ------------------------------------------------------------------ 请假 / 批假（LeaveHistoryActivity）

    /** 请假页最近一次载入的列表，删除主题时从中移除 */
    private CircleListWapper<MessageTheme> leaveList;

    /**
     * 载入下一页请假记录（类型 8：老师看收到的"批假"，家长看发出的"请假"），按 create_at 由新到旧、每次从已载入的条数往后取。
     */
    public Subscription loadThemes(final CircleListWapper<MessageTheme> wapper) {
        // Remembers this wrapper so deleteTheme(MessageTheme) can remove records from it. That
        // overload changes no list until this method has run at least once.
        leaveList = wapper;
        // leaves are stored as type 8 for sender and receiver alike (LeavePublishActivity, MessageDispatcher);
        // 19 is only the screen's type
        final int type = 8;
        // The returned Subscription lets the caller unsubscribe. The DAO query runs inside the
        // OnSubscribe, so it starts only when subscribed, and then on the io scheduler.
        return Observable.create(new Observable.OnSubscribe<List<MessageTheme>>() {
            @Override
            public void call(Subscriber<? super List<MessageTheme>> subscriber) {
                // The offset is the number of records already held, read on the io thread at
                // subscription time: 15 loaded records give offset 15. Each page is emitted once
                // and followed at once by completion.
                subscriber.onNext(new MessageThemeDao().listThemesByTypePaged(wapper.items.size(), type));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<MessageTheme>>() {
                    @Override
                    public void onNext(List<MessageTheme> themes) {
                        // Filtering against held records means a page that only repeats records
                        // already in the list comes out empty, which ends paging.
                        List<MessageTheme> added = excludeExisting(wapper.items, themes);
                        wapper.addOldData(added);
                        // true: nothing more to load
                        view.onLoadFinished(added == null || added.isEmpty());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed load passes false, so the list is not marked finished and a
                        // later call can try the same page again.
                        view.onLoadFinished(false);
                        view.showError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * 当前用户点赞
     */
    public void praise(MessageTheme theme) {
        // Needs a current user in the local database; a null user would throw on the next lines
        // before any request is made.
        User me = UserDbUtil.getCurrentUser(UxinApplication.getContext());
        ThemeLike like = new ThemeLike();
        // Only theme_id, user_id and true_name are set and the other fields keep their defaults;
        // addLike then shows the indicator, sends the like and updates the theme's likeList.
        like.theme_id = theme.id;
        like.user_id = me.getUserId();
        like.true_name = me.getRealName();
        addLike(theme, like);
    }

    /**
     * 驳回请假：与批准（praise）同一请求，另带 status 2（LeaveStatusTask 读回的驳回状态）；服务器随后推送 506，
     * 老师和家长的请假列表同步为驳回
     */
    public void cancelPraise(final MessageTheme theme) {
        view.showLoading();
        Observable.create(new Observable.OnSubscribe<BaseEntity>() {
            @Override
            public void call(Subscriber<? super BaseEntity> subscriber) {
                // The request is built and sent inside the OnSubscribe, so nothing goes out before
                // subscription, and it then runs on the io scheduler.
                VcomApi api = new VcomApi(ApiUrls.URL_ADD_COMMENT);
                api.addParams("message_id", theme.id);
                api.addParams("type", 1);
                api.addParams("status", 2);
                api.addParams("user_id", BaseApi.getCurrentUserId());
                try {
                    // getResult blocks the io thread until the response arrives. A VolleyError
                    // becomes onError, while onNext and onCompleted fire only on success.
                    subscriber.onNext(new SynRequest<BaseEntity>(UxinApplication.getContext(), api,
                            RequestFuture.<BaseEntity>newFuture()) {
                    }.getResult());
                    subscriber.onCompleted();
                } catch (VolleyError e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseEntity>() {
                    @Override
                    public void onNext(BaseEntity result) {
                        // Success only hides the indicator and calls no other view method; theme
                        // is not changed locally.
                        view.hideLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * 删除一条请假记录（本地），成功后从列表中移除
     */
    public void deleteTheme(final MessageTheme theme) {
        view.showLoading();
        repository.removeTheme(theme.id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean removed) {
                        view.hideLoading();
                        // Removal uses List.remove(Object), dropping the first record equal to
                        // theme. While leaveList is still null, only the view is told.
                        if (removed) {
                            if (leaveList != null) {
                                leaveList.items.remove(theme);
                            }
                            view.onThemeDeleted();
                        } else {
                            view.showError(new VolleyError());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }
}
