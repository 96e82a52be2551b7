/*
 * Full-screen viewer for one message's source image, shown in a black frame with a zoomable
 * PhotoView and a centred spinner. Universal Image Loader fills the view asynchronously. imageUri
 * turns the message path into a loader-ready address, and an empty address closes the screen with
 * a toast. The loading listener hides the spinner on success or failure, and a tap on the photo
 * finishes the activity.
 */
package com.ralnodor.hdketang.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralnodor.hdketang.entity.Message;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 查看大图：显示 "msg"（Message）的 source_image_url，可缩放，点一下关闭。
 * 地址可以是网址，也可以是本机文件路径（发送前的附件）。
 */
public class BigImageActivity extends Activity {

	private PhotoView photoView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		photoView = new PhotoView(this);
		root.addView(photoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		progressBar = new ProgressBar(this);
		root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);

		photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				finish();
			}
		});

		Message message = (Message) getIntent().getSerializableExtra("msg");
		String uri = imageUri(message == null ? null : message.source_image_url);
		if (uri == null) {
			Toast.makeText(this, "图片不存在", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(uri, photoView, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// The spinner is hidden on failure as well, so it does not keep spinning over an
				// empty view after an error.
				progressBar.setVisibility(View.GONE);
				Toast.makeText(BigImageActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** 本机路径转成 file:// 地址，网址等原样返回；空地址返回 null */
	static String imageUri(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		if (path.startsWith("/")) {
			return "file://" + path;
		}
		return path;
	}
}
