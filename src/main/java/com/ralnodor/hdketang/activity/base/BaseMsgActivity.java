/*
 * Base screen for editing and sending messages that carry attachments. It holds the attachment
 * lists and wraps EventBus registration so that subscribing is idempotent. Unregistering happens
 * automatically in onDestroy. It also offers a helper that starts a web-page screen for a result.
 */
package com.ralnodor.hdketang.activity.base;

import android.content.Intent;
import android.os.Bundle;

import com.ralnodor.hdketang.entity.AttachDescription;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * 编辑并发送带附件消息的界面(布置作业、提交作业、请假)的基类:
 * 持有附件列表, 并在界面可见期间接收上传进度等 EventBus 事件。
 */
public class BaseMsgActivity extends BaseActivity {

	/** 当前编辑中的附件 */
	protected List<AttachDescription> attachments = new ArrayList<AttachDescription>();
	protected List<AttachDescription> attachList = new ArrayList<AttachDescription>();

	/** 注册到 EventBus (子类需有 onEvent* 方法); 重复注册忽略 */
	protected void registerEventBus() {
		// The isRegistered check makes repeated calls harmless, so a subclass may call this from
		// several lifecycle points.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	protected void unregisterEventBus() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * 打开网页类界面并等待结果。url 为 Bundle 时整体作为 extras, 否则作为 "url" 传入。
	 */
	protected void startUrlActivityForResult(Class<?> cls, Object url, int requestCode) {
		Intent intent = new Intent(this, cls);
		// A Bundle is copied in whole as extras. Any other non-null value is sent under "url" via
		// toString(). With null, the intent carries no extras.
		if (url instanceof Bundle) {
			intent.putExtras((Bundle) url);
		} else if (url != null) {
			intent.putExtra("url", url.toString());
		}
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy() so the bus holds no reference to this activity once it is
		// destroyed.
		unregisterEventBus();
		super.onDestroy();
	}
}
