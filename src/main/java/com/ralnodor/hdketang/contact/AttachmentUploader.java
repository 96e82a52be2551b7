package com.ralnodor.hdketang.contact;

import android.support.annotation.NonNull;

import c.d.d;
import c.i.f;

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
	 * Every occurrence of this text is removed from upload results.
	 */
	protected static final CharSequence ROOT_DIR = "/uxin";

	private a.a.a.c_2 store = a.a.a.c_2.a();
	private UploadProgressEvent progress = new UploadProgressEvent();

	@NonNull
	private c.b_2<String> uploadAttachment(
			final AttachDescription attachment) {
		// Pictures upload thumbnail and source separately. Everything else uploads source_url.
		if (attachment.isPic()) {
			return uploadImages(attachment);
		}
		return uploadSourceUrl(attachment);
	}

	@NonNull
	private c.b_2<String> uploadFile(final String src) {
		return c.b_2.a(new c.b_2.f() {
			@Override
			public void call(Object o1) {
				final c.h_2<? super String> subscriber = (c.h_2<? super String>) o1;

				HomeworkApi.uploadPictureFile(src, new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						// strip the local root directory from the returned path
						subscriber.a(result.replace(ROOT_DIR, ""));
						subscriber.h_();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						subscriber.a(e);
					}
				});
			}
		});
	}

	private c.b_2<String> uploadAll(
			final List<AttachDescription> attachments) {
		return c.b_2.b(attachments)
				.i(new c.d.o<AttachDescription, Boolean>() {
					@Override
					public Boolean a(AttachDescription attachment) {
						// Attachments whose isNetFile() is true are skipped and not uploaded
						// again.
						return !attachment.isNetFile();
					}

				}).k(new c.d.o<AttachDescription, c.b_2<String>>() {
					@Override
					public c.b_2<String> a(AttachDescription attachment) {
						c.b_2<String> it = AttachmentUploader.this
								.uploadAttachment(attachment);
						// Reports position in the full list plus one, so skipped net files still
						// count: the third attachment reports 3. The report fires when the upload
						// is built.
						notifyFileUploaded(attachments.indexOf(attachment) + 1);
						return it;
					}
				}).a(c.a.b.a_2.a())
				.c(new c.d.c_2() {
					@Override
					public void call(Object completeUrl) {

					}
				}).a(f.e())
				.a(new c.d.n() {
					@Override
					public Object call() {
						return null;
					}
				}, new d<String, String>() {
					@Override
					public void a(String result, String resultAgain) {

					}
				});
	}

	@NonNull
	private c.b_2<String> uploadSourceUrl(final AttachDescription attachment) {
		return c.b_2.b(attachment.source_url)
				.k(new c.d.o<String, c.b_2<String>>() {
					@Override
					public c.b_2<String> a(String source_url) {
						return AttachmentUploader.this.uploadFile(source_url);
					}
				}).c(new c.d.c_2() {

					@Override
					public void call(Object source_url) {
						Logger.logDebug("上传音频成功：url=" + source_url);
						// The uploaded path replaces the local source_url on the attachment.
						attachment.source_url = (String) source_url;
					}
				});
	}

	@NonNull
	private c.b_2<String> uploadImages(final AttachDescription attachment) {
		return c.b_2
				.b(c.b_2
						.b(attachment.getThumbImgUrl())
						.k(new c.d.o<String, c.b_2<String>>() {
							@Override
							public c.b_2<String> a(String image_url) {
								return AttachmentUploader.this.uploadFile(image_url);
							}

						}).c(new c.d.c_2() {
							@Override
							public void call(Object image_url) {
								Logger.logDebug("上传缩略图成功：url=" + image_url);
								// The uploaded thumbnail path replaces the local one.
								attachment.setThumbImgUrl((String) image_url);
							}
						}), c.b_2
						.b(attachment.getSourseImgUrl())
						.k(new c.d.o<String, c.b_2<String>>() {
							@Override
							public c.b_2<String> a(String source_url) {
								return AttachmentUploader.this.uploadFile(source_url);
							}

						}).c(new c.d.c_2() {
							@Override
							public void call(Object source_url) {
								Logger.logDebug("上传原图成功：url=" + source_url);
								// The uploaded source image path replaces the local one.
								attachment.setSourseImgUrl((String) source_url);
							}
						}));
	}

	/**
	 * A null or empty list returns next unchanged, with no uploads. Otherwise total is set to the
	 * full list size, net files included.
	 */
	public c.b_2<?> uploadAllThen(
			final List<AttachDescription> attachments,
			final c.b_2<?> next) {
		if (ListUtils.isNotEmpty(attachments)) {
			notifyFileCount(attachments.size());
			return uploadAll(attachments).d(f.e())
					.c(new c.d.o<String, c.b_2<?>>() {
						@Override
						public c.b_2<?> a(String complete) {
							return next;
						}
					});
		}
		return next;
	}

	protected void notifyStart() {
		progress.completed = true;
		store.e(progress);
	}

	protected void notifyFileCount(int count) {
		progress.total = count;
		Logger.logDebug("开始上传附件，附件数量:" + count);
	}

	protected void notifyFileUploaded(int uploadedCount) {
		int count = progress.total;
		// Progress is published only when total is above 1. A single attachment sends no per-file
		// update.
		if (count > 1 && count >= 0) {
			progress.uploaded = uploadedCount;
			store.e(progress);
			if (count == 0) {
				notifyStart();
			}
		}
	}
}
