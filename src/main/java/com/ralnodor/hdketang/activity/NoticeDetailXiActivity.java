/*
 * Shows one sent notice, passed in the "notice" extra, as a view tree built in code: a ScrollView
 * holding a vertical LinearLayout that onCreate fills through addLine, addImage and addAudio.
 * Attachments come from the message's attach list when there is one, and otherwise from its single
 * image and audio fields. All audio buttons share the one MediaPlayer in player, with
 * playingButton and playingLabel recording which button to restore. startPlayback creates that
 * player and stopPlayback releases it; clicks, completion, errors and onDestroy all go through
 * stopPlayback.
 */
package com.ralnodor.hdketang.activity;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.sync.MessageTypeHelper;

import java.io.IOException;
import java.util.List;

/**
 * 已发消息的详情（发送记录中点开的一条，extra "notice"）：收件人、发送时间、正文，
 * 图片附件（点开看大图）和语音附件（点击播放/停止）。
 */
public class NoticeDetailXiActivity extends BaseActivity {

	private Message notice;
	/**
	 * At most one player exists at a time. Non-null means a clip is preparing or playing, and each
	 * audio click checks it to choose between stopping and starting.
	 */
	private MediaPlayer player;
	/**
	 * The button whose label was changed to the stop text, so that a later click on any audio
	 * button can put playingLabel back on it.
	 */
	private Button playingButton;
	private String playingLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notice = (Message) getIntent().getSerializableExtra("notice");
		// Without a notice there is nothing to show, so the activity closes before any view is
		// built.
		if (notice == null) {
			finish();
			return;
		}
		// message_type is boxed. The title is only set when it is present, so the default title
		// stays otherwise.
		if (notice.message_type != null) {
			setTitle(MessageTypeHelper.getMessageTitle(notice.message_type.intValue()));
		}

		ScrollView scroll = new ScrollView(this);
		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(32, 32, 32, 32);
		body.setBackgroundColor(Color.WHITE);
		scroll.addView(body);

		// The receiver line is always added, even when receiverText gives an empty string.
		addLine(body, "收件人：" + receiverText(notice), Color.DKGRAY);
		if (!TextUtils.isEmpty(notice.created_at)) {
			addLine(body, "发送时间：" + notice.created_at, Color.GRAY);
		}
		String text = notice.parseContent();
		List<AttachDescription> attachments = notice.getAttach_list();
		// With an attach list, the stored content is the JSON form, so the plain text replaces it.
		// An empty result keeps the parseContent text.
		if (attachments != null) {
			// 新格式的正文是 {"content":…,"url":[…]}，文字取 content
			String plain = notice.parseNotifyContent();
			if (!TextUtils.isEmpty(plain)) {
				text = plain;
			}
		}
		addLine(body, text == null ? "" : text, Color.BLACK);

		// The attach list decides the source: when it is present, the single image and audio
		// fields are ignored. Items that are neither a picture nor audio are skipped.
		if (attachments != null) {
			for (AttachDescription attach : attachments) {
				if (AttachDescription.AttachType.PICTURE.equals(attach.type)) {
					addImage(body, attach.getThumbImgUrl(), attach.getSourseImgUrl());
				} else if (AttachDescription.AttachType.AUDIO.equals(attach.type)) {
					addAudio(body, attach.source_url, attach.getDuration());
				}
			}
		} else {
			if (!TextUtils.isEmpty(notice.source_image_url)) {
				addImage(body, notice.thumb_image_url, notice.source_image_url);
			}
			if (!TextUtils.isEmpty(notice.audio_path)) {
				addAudio(body, notice.audio_path, notice.audio_length);
			}
		}
		setContentView(scroll);
	}

	/** 收件人：按发送时保存的选择（select_info）列出姓名和人数，没有时用 receivers */
	static String receiverText(Message message) {
		// getSelect_info is only called when the stored string is non-empty. Example: names "A, B"
		// with count 2 give "A, B（共2人）"; no names with count 3 give "共3人"; names with count 0 give
		// the names alone.
		SelectInfo selectInfo = TextUtils.isEmpty(message.select_info) ? null : message.getSelect_info();
		if (selectInfo != null) {
			String names = selectInfo.getSelectedName();
			int count = selectInfo.getReceiverNum();
			if (!TextUtils.isEmpty(names)) {
				return count > 0 ? names + "（共" + count + "人）" : names;
			}
			if (count > 0) {
				return "共" + count + "人";
			}
		}
		// Reached when there is no selection, or when it gives neither names nor a positive count.
		return message.receivers == null ? "" : message.receivers;
	}

	private void addLine(LinearLayout body, String text, int color) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextColor(color);
		view.setTextSize(16);
		view.setPadding(0, 8, 0, 8);
		body.addView(view);
	}

	private void addImage(LinearLayout body, String thumbUrl, final String sourceUrl) {
		ImageView image = new ImageView(this);
		image.setAdjustViewBounds(true);
		image.setMaxHeight(600);
		// The thumbnail is preferred for display, but a click still opens the full source URL.
		String shown = TextUtils.isEmpty(thumbUrl) ? sourceUrl : thumbUrl;
		ImageLoader.getInstance().displayImage(BigImageActivity.imageUri(shown), image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The big-image screen takes a Message, so a bare one is built that carries only
				// the source URL.
				Message m = new Message();
				m.source_image_url = sourceUrl;
				startActivity(new Intent(NoticeDetailXiActivity.this, BigImageActivity.class).putExtra("msg", m));
			}
		});
		body.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void addAudio(LinearLayout body, final String path, String duration) {
		final Button button = new Button(this);
		// Example: duration "5" gives the label 语音 5 followed by a double quote; an empty duration
		// gives just 语音.
		final String label = "语音" + (TextUtils.isEmpty(duration) ? "" : " " + duration + "\"");
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click while anything is playing only stops it and restores the label of the
				// button that started it, even when another button was tapped. The tapped clip is
				// not started.
				if (player != null) {
					stopPlayback();
					playingButton.setText(playingLabel);
				} else if (startPlayback(path, button, label)) {
					playingButton = button;
					playingLabel = label;
					button.setText("停止");
				}
			}
		});
		body.addView(button);
	}

	/**
	 * Returns true once asynchronous preparation has been requested. Playback starts in
	 * onPrepared, and completion or an error releases the player and restores this button's label.
	 */
	private boolean startPlayback(String path, final Button button, final String label) {
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlayback();
					button.setText(label);
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					stopPlayback();
					button.setText(label);
					showToast("语音播放失败");
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// Preparing asynchronously keeps stream buffering off the UI thread. The player stays
			// non-null during preparation, so a click in that time stops it.
			player.prepareAsync();
			return true;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			stopPlayback();
			showToast("语音播放失败");
			return false;
		}
	}

	private void stopPlayback() {
		if (player != null) {
			try {
				// Release has to run whatever state the player is in, so a stop that is illegal in
				// the current state is ignored.
				player.stop();
			} catch (IllegalStateException e) {
				// 尚未开始播放
			}
			player.release();
			// A null player is what the click handler uses to tell that nothing is playing.
			player = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Frees the native player so that audio does not keep playing after the screen is gone.
		stopPlayback();
		super.onDestroy();
	}
}
