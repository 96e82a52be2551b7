/*
 * Loads a class's topic feed for a ClassSelectionListener, combining the local TopicDao cache with
 * TopicApi requests. loadTopics reads the newest cached page. refresh asks the server for topics
 * newer than the shown list and then syncs comments and likes of the shown topics. loadMore pages
 * through the cache and falls back to the server only when the cache has nothing older. Database
 * work runs on the io scheduler, requests are issued from the main thread, and page results are
 * observed on the main thread.
 */
package com.ralnodor.hdketang.contact.topic;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.database.TopicDao;
import com.ralnodor.hdketang.entity.Topic;
import com.ralnodor.hdketang.entity.TopicInfo;
import com.ralnodor.hdketang.entity.TopicStatus;
import com.ralnodor.hdketang.net.api.TopicApi;
import com.valrivel.common.http.request.VCRequest;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * 班级圈: 载入一个班级的话题。第一页先读本地 (bjq_topic), 下拉刷新向服务器取更新的话题并同步已显示话题的
 * 评论/点赞, 上拉先读本地的下一页, 本地没有了再向服务器取更早的。服务器的话题都存入本地 (每班最多 500 条)。
 * 结果交给 ClassSelectionListener (在主线程); 每个方法返回的 Subscription 取消后不再回调。
 */
public class TopicLoader {

	private final ClassStorage classStorage;
	private final ClassSelectionListener listener;
	private final Context context;
	private TopicDao topicDao;
	/**
	 * Changed by setClassId. Each load copies it into a final local first, so one subscription's
	 * query, fetch and save all use the same class even if the id changes meanwhile.
	 */
	private String classId;
	/** 只看自己发的话题 */
	private boolean selfMode;
	/** 本地第一页里最新的评论/点赞时间 (页面只接过去 items) */
	private String cachedUpdateTime;

	public TopicLoader(ClassStorage classStorage, ClassSelectionListener listener) {
		this.classStorage = classStorage;
		this.listener = listener;
		this.context = classStorage.getContext();
		this.classId = classStorage.getClassId();
	}

	/**
	 * Also stores the id in ClassStorage; work already subscribed keeps the id it captured.
	 */
	public void setClassId(String classId) {
		this.classId = classId;
		classStorage.setClassId(classId);
	}

	/**
	 * Read when a cached page is queried and when a request is built, so a change applies to the
	 * next subscription, not to one already running.
	 */
	public void setSelfMode(boolean selfMode) {
		this.selfMode = selfMode;
	}

	private TopicDao dao() {
		if (topicDao == null) {
			topicDao = new TopicDao();
		}
		return topicDao;
	}

	/**
	 * 第一页: 本地缓存的最新话题 (可能为空, 页面随后发起下拉刷新)。
	 */
	public Subscription loadTopics(TopicInfo current) {
		listener.showWaiting();
		final String id = classId;
		// A null page anchor asks the DAO for the newest cached page, whereas loadMore passes the
		// shown list to get the page after it.
		return Observable.fromCallable(() -> dao().queryTopicInfoPage(selfMode, id, null))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<TopicInfo>() {
					@Override
					public void call(TopicInfo info) {
						// refresh falls back to this value when the list it receives carries no
						// maxUpdateTime of its own.
						cachedUpdateTime = info.maxUpdateTime;
						// An empty cache calls onTopicsEmpty first, and onTopicsLoaded still runs
						// afterwards with the same page.
						if (!info.hasContent()) {
							listener.onTopicsEmpty(info);
						}
						listener.onTopicsLoaded(info);
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable error) {
						error.printStackTrace();
						// A failed read is reported as a null page rather than through
						// onLoadError.
						listener.onTopicsLoaded(null);
					}
				});
	}

	/**
	 * 下拉刷新: 取比当前第一条新的话题。服务器说还有更多 (中间有断档) 时丢掉本地缓存, 列表从这一页重新开始。
	 * 之后同步当前已显示话题的评论与点赞。
	 */
	public Subscription refresh(final TopicInfo current) {
		final String id = classId;
		// With a null or empty list, bDate, ids and maxUpdateTime all stay null, so the request
		// asks for the newest page and no status sync follows.
		final boolean hadContent = current != null && current.hasContent();
		final String bDate = hadContent ? current.computeMemoryTime(true).bDate : null;
		final String ids = hadContent ? current.getIdList() : null;
		final String maxUpdateTime = !hadContent ? null
				: current.maxUpdateTime != null ? current.maxUpdateTime : cachedUpdateTime;
		return fetch(id, bDate, null)
				.observeOn(Schedulers.io())
				.map(new Func1<TopicInfo, TopicInfo>() {
					@Override
					public TopicInfo call(TopicInfo info) {
						// Example: the list shows topics down to time T and the server returns a
						// newer page with has_more true. The topics between that page and T are
						// missing, so the class cache is wiped before the new page is saved and
						// the cache never keeps a gap. On a first refresh bDate is null, so
						// has_more is ignored.
						if (bDate != null && info.has_more) {
							dao().deleteByClass(id);
						}
						save(id, info);
						return info;
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<TopicInfo>() {
					@Override
					public void call(TopicInfo info) {
						listener.onRefreshComplete();
						// Mirrors the cache wipe above, so the list and the cache restart from the
						// same page.
						if (bDate != null && info.has_more) {
							listener.clearTopics();
						}
						listener.onNewTopicsLoaded(info);
						// Uses the ids and maxUpdateTime captured before the request, that is, the
						// topics shown when refresh was called.
						if (hadContent) {
							refreshStatus(id, ids, maxUpdateTime, current);
						}
					}
				}, errorAction());
	}

	/**
	 * 上拉: 本地的下一页; 本地没有了就向服务器取比最后一条早的话题。空页表示到底了。
	 */
	public Subscription loadMore(final TopicInfo current) {
		final String id = classId;
		// aDate is computed up front but is used only when the cache has no next page; with an
		// empty list it stays null.
		final String aDate = current != null && current.hasContent() ? current.computeMemoryTime(false).aDate : null;
		return Observable.fromCallable(() -> dao().queryTopicInfoPage(selfMode, id, current))
				.subscribeOn(Schedulers.io())
				.flatMap(new Func1<TopicInfo, Observable<TopicInfo>>() {
					@Override
					public Observable<TopicInfo> call(TopicInfo local) {
						// A non-empty cached page is returned without any request.
						if (local.hasContent()) {
							return Observable.just(local);
						}
						return fetch(id, null, aDate)
								.observeOn(Schedulers.io())
								.map(new Func1<TopicInfo, TopicInfo>() {
									@Override
									public TopicInfo call(TopicInfo info) {
										// Saving the server page lets a later loadMore find these
										// topics locally.
										save(id, info);
										return info;
									}
								});
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<TopicInfo>() {
					@Override
					public void call(TopicInfo info) {
						listener.onRefreshComplete();
						listener.appendTopics(info);
					}
				}, errorAction());
	}

	/**
	 * 已显示话题里 maxUpdateTime 之后有新评论/点赞的, 服务器给出它们完整的评论与点赞表: 替换列表里的并存入本地。
	 */
	private void refreshStatus(String id, String ids, String maxUpdateTime, final TopicInfo current) {
		TopicApi.queryTopicStatus(context, id, ids, maxUpdateTime, statuses -> {
			if (statuses == null || statuses.isEmpty()) {
				return;
			}
			// The adapter is refreshed only when updateStatus reports a change in the shown list;
			// the statuses are saved either way.
			if (current.updateStatus(statuses)) {
				listener.refreshAdapter();
			}
			final List<TopicStatus> toSave = statuses;
			// The save runs on io in a subscription whose result is ignored; a failure is only
			// printed.
			Observable.fromCallable(() -> {
				dao().saveTopicStatuses(toSave);
				return toSave;
			}).subscribeOn(Schedulers.io()).subscribe(new Action1<List<TopicStatus>>() {
				@Override
				public void call(List<TopicStatus> saved) {
				}
			}, new Action1<Throwable>() {
				@Override
				public void call(Throwable error) {
					error.printStackTrace();
				}
			});
		}, error -> error.printStackTrace());
	}

	/**
	 * 一次服务器请求; 取消订阅即取消请求。items 为 null 时换成空表 (页面直接 addAll)。
	 */
	private Observable<TopicInfo> fetch(final String id, final String bDate, final String aDate) {
		// subscribeOn the main thread issues the request from the main thread; callers switch to
		// io with observeOn before they touch the database.
		return Observable.create(new Observable.OnSubscribe<TopicInfo>() {
			@Override
			public void call(final Subscriber<? super TopicInfo> subscriber) {
				// The request is built at subscription time, and selfMode is read then.
				final VCRequest<TopicInfo> request = TopicApi.queryTopics(context, id, bDate, aDate, selfMode,
						info -> {
							// Normalized so that subscribers can read info.items and info.classId
							// without null checks.
							if (info == null) {
								info = new TopicInfo();
							}
							if (info.items == null) {
								info.items = new ArrayList<Topic>();
							}
							info.classId = id;
							subscriber.onNext(info);
							subscriber.onCompleted();
						}, error -> subscriber.onError(error));
				// Ties the request's lifetime to the subscription.
				subscriber.add(Subscriptions.create(request::cancel));
			}
		}).subscribeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * An empty page writes nothing. Otherwise the class is trimmed right after the batch is saved,
	 * so the cap holds after every write.
	 */
	private void save(String id, TopicInfo info) {
		if (info.hasContent()) {
			dao().saveTopics(id, info.items);
			dao().trimExcess(id);
		}
	}

	/**
	 * Shared by refresh and loadMore. It stops the refresh indicator and wraps any other
	 * throwable, such as a database error thrown in a map step, in a VolleyError, because
	 * onLoadError takes only that type.
	 */
	private Action1<Throwable> errorAction() {
		return new Action1<Throwable>() {
			@Override
			public void call(Throwable error) {
				listener.onRefreshComplete();
				listener.onLoadError(error instanceof VolleyError ? (VolleyError) error : new VolleyError(error));
			}
		};
	}
}
