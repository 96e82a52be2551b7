package com.ralnodor.hdketang.adapter.listener;

import android.view.View;

/**
 * 消息列表中附件与操作按钮的点击回调。
 * <p>
 * 适配器在被点击的视图上以视图自身的 id 为 key 存放附件描述（AttachDescription），
 * 长按的视图以 R.id.gv_media 为 key 存放所属消息。各界面只覆盖自己关心的回调，其余为空操作。
 * 适配器发出的 onAudioClick / onItemLongClick 分别转给 onVoiceClick / onShareClick，
 * 以便只覆盖后者的界面（作业消息）也能收到。
 */
public abstract class AttachClickListener {

	/** 图片附件被点击 */
	public void onImageClick(View v) {
	}

	/** 音频附件被点击；默认按语音处理 */
	public void onAudioClick(View v) {
		onVoiceClick(v);
	}

	/** 语音附件被点击 */
	public void onVoiceClick(View v) {
	}

	/** 视频附件被点击 */
	public void onVideoClick(View v) {
	}

	/** 文件附件被点击 */
	public void onFileClick(View v) {
	}

	/** 链接被点击 */
	public void onLinkClick(View v) {
	}

	/** 其它附件被点击 */
	public void onAttachmentClick(View v) {
	}

	/** 删除按钮被点击 */
	public void onDeleteClick(View v) {
	}

	/** “已完成”签收按钮被点击，视图的 tag 为所属消息 */
	public void onSignClick(View v) {
	}

	/** 消息内容被长按；默认打开分享（消息在 R.id.gv_media 的 tag 中） */
	public void onItemLongClick(View v) {
		onShareClick(v);
	}

	/** 分享所长按的消息 */
	public void onShareClick(View v) {
	}
}
