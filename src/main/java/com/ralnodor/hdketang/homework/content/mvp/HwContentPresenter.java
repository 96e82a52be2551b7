/*
 * Drives the homework-content screen by chaining model observables: loads run on the io scheduler,
 * results are reshaped there, and then they are delivered on the main thread, where they are
 * appended to the shared CircleListWapper and the view shows or hides loading, the empty view, or
 * an update. Paging uses the wrapper's current item count as the start offset, so a page must be
 * appended before the next one is requested. Each type-9 page triggers a follow-up status load,
 * while type-16 and type-18 pages are re-read through HomeworkListLoader or ContentSorter using
 * the page's batch ids. Depending on the method, wrapper.items is read or changed on either the io
 * thread or the main thread.
 */
package com.ralnodor.hdketang.homework.content.mvp;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.mvp.base.BasePresenter;
import com.ralnodor.hdketang.homework2.ContentSorter;
import com.ralnodor.hdketang.homework2.HomeworkListLoader;
import com.valrivel.common.utils.LogUtil;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class HwContentPresenter extends BasePresenter {

	private final HwContentModel model;
	private final HwContentView view;

	/**
	 * The same model and view objects are also handed to BasePresenter.
	 */
	public HwContentPresenter(HwContentModel model, HwContentView view) {
		super(model, view);
		this.model = model;
		this.view = view;
	}
	
	/**
	 * Returns the list unchanged when it has 10 or more items. A null list, or one with 0 to 9
	 * items, is passed with the wrapper to fetchMoreContents, so a 4-item page becomes whatever
	 * that observable emits.
	 */
	@Nullable
	private Observable<List<HWContent>> loadMoreIfNeeded(
			List<HWContent> list, final CircleListWapper<HWContent> wrapper, final int modelDesti) {
		// fewer than 10 items loaded: fetch more
		if (list == null || list.size() < 10) {
			return model.fetchMoreContents(list, wrapper, modelDesti);
		}
		return Observable.just(list);
	}

	/**
	 * Joins the non-empty batch_id values into a comma-separated string, so items with ids a,
	 * (empty), b give "a,b". A null or empty list, or one with no ids, gives an empty string,
	 * which every caller treats as nothing to load.
	 */
	private String joinBatchIds(List<HWContent> contentList) {
		String batchId = "";
		if (null != contentList && contentList.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (HWContent cont : contentList) {
				String id = cont.batch_id;
				if (!TextUtils.isEmpty(id)) {
					builder.append(id).append(",");
				}
			}
			batchId = builder.toString();
			if (!TextUtils.isEmpty(batchId)) {
				int indexOf = batchId.lastIndexOf(",");
				// A non-empty builder always ends with a comma, so cutting the last character
				// removes exactly that separator.
				if (indexOf != -1) {// drop the trailing ","
					batchId = batchId.substring(0, batchId.length() - 1);
				}
			}
		}
		return batchId;
	}
	
	/**
	 * Joins ids in the same way as joinBatchIds, but reads message_id when useMessageId is true
	 * and getSubmitId() otherwise. If an exception is thrown while reading ids, it is printed and
	 * the result stays empty, so no status is requested.
	 */
	private String joinMessageIds(List<HWContent> contentList, boolean useMessageId) {
		String messageId = "";
		try {
			if (null != contentList && contentList.size() > 0) {
				StringBuilder builder = new StringBuilder();
				for (HWContent cont : contentList) {
					String id = useMessageId ? cont.message_id : cont.getSubmitId();
					if (!TextUtils.isEmpty(id)) {
						builder.append(id).append(",");
					}
				}
				messageId = builder.toString();
				if (!TextUtils.isEmpty(messageId)) {
					int indexOf = messageId.lastIndexOf(",");
					if (indexOf != -1) {// drop the trailing ","
						messageId = messageId.substring(0, messageId.length() - 1);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messageId;
	}

	/**
	 * Loads page 0 for the type, passes it through refreshContentsByType, and appends the result
	 * to the wrapper. The refresh flag only controls the loading indicator, and the caller can
	 * stop delivery through the returned Subscription.
	 */
	public Subscription loadFirstPage(
			final boolean refresh, final CircleListWapper<HWContent> wrapper,
			final int modelDesti) {
		if (refresh) {
			view.showLoading();
		}
		return model.loadContents(0, modelDesti)
				.subscribeOn(Schedulers.io())
				.flatMap(new Func1<List<HWContent>, Observable<List<HWContent>>>() {
					@Override
					public Observable<List<HWContent>> call(List<HWContent> list) {
						return model.refreshContentsByType(list, modelDesti);
					}
				}).map(new Func1<List<HWContent>, List<HWContent>>() {
					@Override
					public List<HWContent> call(List<HWContent> list) {
						if (list != null) {
							switch (modelDesti) {
							// For type 16 or 18, the page is replaced by the loader or sorter
							// result for its batch ids, starting at the wrapper's current size. A
							// null or empty result keeps the original page.
							case 16:
								List<HWContent> hwList = new HomeworkListLoader().loadHomeworks(
										wrapper.items.size(), HwContentPresenter.this.joinBatchIds(list),false);
								if (hwList != null && hwList.size() > 0) {
									list = hwList;
								}
								break;
							case 18:
								List<HWContent> contList = new ContentSorter().loadContents(
										wrapper.items.size(), HwContentPresenter.this.joinBatchIds(list),false);
								if (contList != null && contList.size() > 0) {
									list = contList;
								}
								break;
							default:
								break;
							}
						}
						// removeType runs for every type on the io thread, even when the list is
						// null, before the result reaches the main thread.
						HwContentPresenter.this.model.removeType(modelDesti);
						return list;
					}
				}).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<List<HWContent>>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable arg0) {
						// An error only hides the loading indicator; the wrapper and the empty
						// view are left as they were.
						if (refresh) {
							view.hideLoading();
						}
					}

					@Override
					public void onNext(List<HWContent> list) {
						if (refresh) {
							view.hideLoading();
						}

						// A null or empty page adds nothing and shows the empty view. Otherwise
						// the items are appended first and the empty view is then hidden.
						boolean empty = list == null || list.isEmpty();
						if (!empty) {
							wrapper.addOldData(list);
						}
						view.showEmptyView(empty);
						if (!empty) {
							switch (modelDesti) {
							// Only type-9 pages request statuses, using message ids from the new
							// page's items only, not from the whole wrapper.
							case 9:
								updateStatus(wrapper, list, true);
								break;
							default:
								break;
							}
						}
					}
				});
	}

	/**
	 * Only types 9, 16 and 18 are passed on for removal; any other code is ignored.
	 */
	public void handleRemove(int modelDesti) {
		switch (modelDesti) {
		case 16:
			tryRemoveType(modelDesti);
			break;
		case 9:
			tryRemoveType(modelDesti);
			break;
		case 18:
			tryRemoveType(modelDesti);
			break;
		default:
			break;
		}
	}
	
	private void tryRemoveType(int modelDesti) {
		// The view is notified only when the model allows removing the type, and the notice runs
		// on the caller's thread.
		if (model.canRemoveType(modelDesti)) {
			model.removeType(modelDesti);
			view.notifyDataChanged();
		}
	}

	/**
	 * Reloads the contents of the given batches and updates the wrapper's items with them.
	 */
	public void refreshBatchItems(final CircleListWapper<HWContent> wrapper, List<HWContent> list) {
		// joinBatchIds runs on the calling thread as soon as just() is built, before subscribeOn
		// moves the load to io.
		Observable.just(joinBatchIds(list))
				.subscribeOn(Schedulers.io())
				.flatMap(new Func1<String, Observable<List<HWContent>>>() {
					@Override
					public Observable<List<HWContent>> call(String batchIds) {
						// An empty id string completes without emitting, so onNext never runs and
						// the view gets no callback.
						if (TextUtils.isEmpty(batchIds)) {
							return Observable.empty();
						} else {
							return model.loadContentsByBatchIds(wrapper.items.size(), batchIds);
						}
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(new Action1<List<HWContent>>() {
					@Override
					public void call(List<HWContent> list) {
						if (list != null && !list.isEmpty()) {
							// Runs on the main thread with wrapper.items as the target list.
							model.updateItems(wrapper.items, list);
						}
					}
				})
				.map(new Func1<List<HWContent>, Boolean>() {
					@Override
					public Boolean call(List<HWContent> list) {
						// The Boolean only reports that the loaded list was non-empty; the result
						// of updateItems is ignored.
						return list != null  && list.size() > 0;
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Boolean>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						LogUtil.e(e);
					}

					@Override
					public void onNext(Boolean update) {
						if (update) { // update == true
							view.onUpdateSucceeded();
						} else {
							LogUtil.e("updateStatus: update is false!");
						}
					}
				});
	}

	/**
	 * Loads the status of the given contents and applies it to the model and the wrapper's items.
	 *
	 * @param loadMessages true to query by message id, false to query by submit id
	 */
	public void updateStatus(final CircleListWapper<HWContent> wrapper, List<HWContent> list, final boolean loadMessages) {
		// As in refreshBatchItems, the ids are joined eagerly on the calling thread.
		Observable.just(joinMessageIds(list, loadMessages))
				.subscribeOn(Schedulers.io())
				.flatMap(new Func1<String, Observable<HWContentStatus>>() {
					@Override
					public Observable<HWContentStatus> call(String messageIds) {
						if (TextUtils.isEmpty(messageIds)) {
							return Observable.empty();
						} else {
							return model.loadContentStatus(messageIds);
						}
					}
				})
				.doOnNext(new Action1<HWContentStatus>() {
					@Override
					public void call(HWContentStatus status) {
						if (status != null) {
							model.applyStatus(status);
						}
					}
				})
				.doOnNext(new Action1<HWContentStatus>() {
					@Override
					public void call(HWContentStatus status) {
						if (status != null) {
							model.applyStatusToItems(wrapper.items, status);
						}
					}
				}).map(new Func1<HWContentStatus, Boolean>() {
					@Override
					public Boolean call(HWContentStatus status) {
						// The view is notified only when applyMessages reports true; the results
						// of applyStatus and applyStatusToItems don't affect it.
						return model.applyMessages(status.hw_msgs);
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Boolean>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						LogUtil.e(e);
					}

					@Override
					public void onNext(Boolean update) {
						if (update) { // update == true
							view.onUpdateSucceeded();
						} else {
							LogUtil.e("updateStatus: update is false!");
						}
					}
				});
	}

	/**
	 * Loads the next page of contents after the wrapper's current items.
	 */
	public Subscription loadOldData(final boolean input,
			final CircleListWapper<HWContent> wrapper, final int modelDesti) {
		if (input) {
			view.showLoading();
		}
		// The offset is the wrapper's current size, so with 20 items shown the request starts at
		// 20.
		return model.loadContents(wrapper.items.size(), modelDesti)
				.subscribeOn(Schedulers.io())
				.flatMap(new Func1<List<HWContent>, Observable<List<HWContent>>>() {
					@Override
					public Observable<List<HWContent>> call(List<HWContent> list) {
						// A short page of fewer than 10 items is topped up by fetchMoreContents
						// before any later step runs.
						return loadMoreIfNeeded(list, wrapper, modelDesti);
					}
				})
				.doOnNext(new Action1<List<HWContent>>() {
					@Override
					public void call(List<HWContent> contents) {
						// clearCache runs once per emitted list, after any top-up and before
						// filtering.
						model.clearCache();
					}
				})
				.doOnNext(new Action1<List<HWContent>>() {
					@Override
					public void call(List<HWContent> contents) {
					}
				})
				.map(new Func1<List<HWContent>, List<HWContent>>() {
					@Override
					public List<HWContent> call(List<HWContent> list) {
						if (list != null && list.size() > 0) {
							List<HWContent> finalList = null;
							// Items already in wrapper.items are dropped, so a page that only
							// repeats current items ends as null and shows the empty view.
							list = model.filterNewContents(list, wrapper.items);

							if (list != null && list.size() > 0) {
								// For types 16 and 18, the filtered page is used when the loader
								// or sorter returns nothing. Type 9 uses the filtered page as is,
								// and any other type leaves finalList null.
								switch (modelDesti) {
								case 16:
									List<HWContent> hwList = new HomeworkListLoader().loadHomeworks(
											wrapper.items.size(), HwContentPresenter.this.joinBatchIds(list),false);

									if (hwList != null && hwList.size() != 0) {
										finalList = hwList;
									} else {
										finalList = list;
									}
									break;
								case 18:
									List<HWContent> contList = new ContentSorter().loadContents(
											wrapper.items.size(), HwContentPresenter.this.joinBatchIds(list),false);
									if (contList != null && contList.size() != 0) {
										finalList = contList;
									} else {
										finalList = list;
									}
									break;
								case 9:
									finalList = list;
									break;
								}
							} else {
								LogUtil.v("loadOldData->no more data!");
							}
							return finalList;
						} else {
							return null;
						}
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<List<HWContent>>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable arg0) {
						// Any error hides the indicator when one was shown and passes a fixed
						// message, wrapped in a VolleyError, to showError.
						if (input) {
							view.hideLoading();
						}
						view.showError(new VolleyError("\u6ca1\u6709\u66f4\u591a\u6570\u636e\u4e86"));
					}

					@Override
					public void onNext(List<HWContent> list) {
						if (input) {
							view.hideLoading();
						}

						// The result is handled as in loadFirstPage: a non-empty page is appended,
						// and only type 9 goes on to load statuses.
						boolean empty = list == null || list.isEmpty();
						if (!empty) {
							wrapper.addOldData(list);
						}
						view.showEmptyView(empty);
						if (!empty) {
							switch (modelDesti) {
							case 9:
								updateStatus(wrapper, list, true);
								break;
							default:
								break;
							}
						}
					}
				});
	}

	/**
	 * Loads the recent contents of the given batches and merges them into the wrapper's items.
	 */
	public void refreshOldBatchItems(final CircleListWapper<HWContent> wrapper,
			List<HWContent> list) {
		// Unlike refreshBatchItems, this loads through loadRecentContents, and mergeBatchItems
		// runs on the io thread because its doOnNext comes before observeOn.
		Observable.just(joinBatchIds(list))
				.subscribeOn(Schedulers.io())
				.flatMap(new Func1<String, Observable<List<HWContent>>>() {
					@Override
					public Observable<List<HWContent>> call(String batchIds) {
						if (TextUtils.isEmpty(batchIds)) {
							return Observable.empty();
						} else {
							return model.loadRecentContents(wrapper.items.size(), batchIds);
						}
					}
				})
				.doOnNext(new Action1<List<HWContent>>() {
					@Override
					public void call(List<HWContent> list) {
						if (list != null && !list.isEmpty()) {
								model.mergeBatchItems(wrapper.items, list);
						}
					}
				})
				.map(new Func1<List<HWContent>, Boolean>() {
					@Override
					public Boolean call(List<HWContent> list) {
						// Success is reported whenever any items were loaded, whatever
						// mergeBatchItems returned.
						return list != null  && list.size() > 0;
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Boolean>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						LogUtil.e(e);
					}

					@Override
					public void onNext(Boolean update) {
						if (update) { // update == true
							view.onUpdateSucceeded();
						} else {
							LogUtil.e("updateStatus: update is false!");
						}
					}
				});
	}

}
