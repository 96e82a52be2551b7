/*
 * Uploads local attachments as RxJava observables and posts upload progress to the default
 * EventBus. uploadAllThen records the attachment count, then uploadAll skips network files and
 * routes each remaining attachment through uploadAttachment to either the two-step image upload or
 * the single source upload, and each emitted result is mapped to the caller's next observable.
 * Every request goes through uploadFile, which wraps the Volley callbacks in an observable, and
 * each successful step writes the returned path back into the AttachDescription. One progress
 * event object is mutated and reposted, so total must be set before any per-file notification
 * reads it.
 */
package com.ralnodor.hdketang.contact;

import android.support.annotation.NonNull;

import rx.functions.Action2;
import rx.schedulers.Schedulers;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.homework.HomeworkApi;
import com.ralnodor.hdketang.contact.event.UploadProgressEvent;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.util.ListUtils;
import com.ralnodor.hdketang.util.Logger;

import java.util.List;

public class AttachmentUploader {
	/**
	 * Prefix removed from every path the upload API returns; for example a result of /uxin/a/b.jpg
	 * is emitted as /a/b.jpg.
	 */
	protected static final CharSequence ROOT_DIR = "/uxin";

	private de.greenrobot.event.EventBus store = de.greenrobot.event.EventBus.getDefault();
	/**
	 * Shared by all notify methods: the same instance is posted each time, so subscribers see its
	 * current fields rather than a snapshot.
	 */
	private UploadProgressEvent progress = new UploadProgressEvent();

	@NonNull
	private rx.Observable<String> uploadAttachment(
			final AttachDescription attachment) {
		// Picture attachments upload a thumbnail and an original; anything else uploads only its
		// source_url.
		if (attachment.isPic()) {
			return uploadImages(attachment);
		}
		return uploadSourceUrl(attachment);
	}

	@NonNull
	private rx.Observable<String> uploadFile(final String src) {
		// Nothing is sent until subscription, and each subscriber starts its own request; the
		// response listener emits one value and completes, while a Volley error is passed on as
		// onError.
		return rx.Observable.create(new rx.Observable.OnSubscribe() {
			@Override
			public void call(Object o1) {
				final rx.Subscriber<? super String> subscriber = (rx.Subscriber<? super String>) o1;

				HomeworkApi.uploadPictureFile(src, new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						// strip the local root directory from the returned path
						subscriber.onNext(result.replace(ROOT_DIR, ""));
						subscriber.onCompleted();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						subscriber.onError(e);
					}
				});
			}
		});
	}

	private rx.Observable<String> uploadAll(
			final List<AttachDescription> attachments) {
		return rx.Observable.from(attachments)
				.filter(new rx.functions.Func1<AttachDescription, Boolean>() {
					@Override
					public Boolean call(AttachDescription attachment) {
						// Attachments already on the network are skipped, so they cause no upload
						// and no progress notification.
						return !attachment.isNetFile();
					}

				}).flatMap(new rx.functions.Func1<AttachDescription, rx.Observable<String>>() {
					@Override
					public rx.Observable<String> call(AttachDescription attachment) {
						rx.Observable<String> it = AttachmentUploader.this
								.uploadAttachment(attachment);
						// Position is 1-based in the unfiltered list: with three attachments whose
						// first is a net file, the second reports 2. It fires when the upload
						// observable is built, before that upload finishes, and indexOf gives the
						// first match if an equal attachment appears twice.
						notifyFileUploaded(attachments.indexOf(attachment) + 1);
						return it;
					}
				}).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.doOnNext(new rx.functions.Action1() {
					@Override
					public void call(Object completeUrl) {

					}
				}).observeOn(Schedulers.io())
				.collect(new rx.functions.Func0() {
					@Override
					public Object call() {
						return null;
					}
				}, new Action2<String, String>() {
					@Override
					public void call(String result, String resultAgain) {

					}
				});
	}

	@NonNull
	private rx.Observable<String> uploadSourceUrl(final AttachDescription attachment) {
		// On success the returned server path overwrites attachment.source_url, so the attachment
		// is changed as a side effect of subscribing.
		return rx.Observable.just(attachment.source_url)
				.flatMap(new rx.functions.Func1<String, rx.Observable<String>>() {
					@Override
					public rx.Observable<String> call(String source_url) {
						return AttachmentUploader.this.uploadFile(source_url);
					}
				}).doOnNext(new rx.functions.Action1() {

					@Override
					public void call(Object source_url) {
						Logger.logDebug("上传音频成功：url=" + source_url);
						attachment.source_url = (String) source_url;
					}
				});
	}

	@NonNull
	private rx.Observable<String> uploadImages(final AttachDescription attachment) {
		// concat subscribes to the original-image upload only after the thumbnail upload
		// completes, so the requests run one after the other and a thumbnail error means the
		// original is never sent.
		return rx.Observable
				.concat(rx.Observable
						.just(attachment.getThumbImgUrl())
						.flatMap(new rx.functions.Func1<String, rx.Observable<String>>() {
							@Override
							public rx.Observable<String> call(String image_url) {
								return AttachmentUploader.this.uploadFile(image_url);
							}

						}).doOnNext(new rx.functions.Action1() {
							@Override
							public void call(Object image_url) {
								Logger.logDebug("上传缩略图成功：url=" + image_url);
								attachment.setThumbImgUrl((String) image_url);
							}
						}), rx.Observable
						.just(attachment.getSourseImgUrl())
						.flatMap(new rx.functions.Func1<String, rx.Observable<String>>() {
							@Override
							public rx.Observable<String> call(String source_url) {
								return AttachmentUploader.this.uploadFile(source_url);
							}

						}).doOnNext(new rx.functions.Action1() {
							@Override
							public void call(Object source_url) {
								Logger.logDebug("上传原图成功：url=" + source_url);
								attachment.setSourseImgUrl((String) source_url);
							}
						}));
	}

	public rx.Observable<?> uploadAllThen(
			final List<AttachDescription> attachments,
			final rx.Observable<?> next) {
		// When ListUtils reports no attachments, nothing is uploaded and next is returned as is.
		if (ListUtils.isNotEmpty(attachments)) {
			notifyFileCount(attachments.size());
			// Uploading is subscribed on the io scheduler, and each item uploadAll emits is
			// replaced by next, so next is subscribed once per emitted item.
			return uploadAll(attachments).subscribeOn(Schedulers.io())
					.concatMap(new rx.functions.Func1<String, rx.Observable<?>>() {
						@Override
						public rx.Observable<?> call(String complete) {
							return next;
						}
					});
		}
		return next;
	}

	protected void notifyStart() {
		progress.completed = progress.finished = true;
		store.post(progress);
	}

	protected void notifyFileCount(int count) {
		// Only records the total; nothing is posted here.
		progress.total = count;
		Logger.logDebug("开始上传附件，附件数量:" + count);
	}

	protected void notifyFileUploaded(int uploadedCount) {
		int count = progress.total;
		// Progress is posted only when more than one attachment was counted, so a single
		// attachment posts nothing; when the position reaches the total, e.g. 3 of 3, notifyStart
		// then posts the event with completed and finished set.
		if (count > 1 && count >= 0) {
			progress.current = uploadedCount;
			store.post(progress);
			if (uploadedCount == count) {
				notifyStart();
			}
		}
	}
}
