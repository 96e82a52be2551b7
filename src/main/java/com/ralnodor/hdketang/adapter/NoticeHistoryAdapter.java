/*
 * Binds each Message to a list row: a card helper fills the picture, text and subject views, the
 * sender name comes from the local friend table or from a background FriendNameTask on a miss, the
 * creation time is reformatted, and attachments go into a nested GridView adapter. Clicks and long
 * clicks on attachment cells come back through OnInternalClick and onInternalLongClick. Like long
 * presses on the message text and grid, they are forwarded to the AttachClickListener given at
 * construction. The name view's R.id.tv_sender_name tag holds the task that currently owns that
 * view, so a recycled row ignores a lookup started for an earlier message.
 */
package com.ralnodor.hdketang.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.listener.AttachClickListener;
import com.ralnodor.hdketang.api.ApiFacade;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.notice.MessageCardHelper;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DeviceUtil;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.ViewFinder;
import com.ralnodor.hdketang.widget.LinkMovementHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.BaseListAdapter.OnInternalClickListener;
import com.valrivel.common.adapter.BaseListAdapter.OnInternalLongClickListener;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.List;

import org.json.JSONObject;

/**
 * 消息历史记录适配器
 */
@SuppressLint("NewApi")
public class NoticeHistoryAdapter extends BaseListAdapter<Message> implements
		OnInternalClickListener,
		OnInternalLongClickListener {

	/**
	 * Receives audio, image and long-click events; it may be null, and each forwarding site checks
	 * for that before calling it.
	 */
	private AttachClickListener listener;
	/* 图片加载 */
	private ImageLoader imageLoader;
	private DisplayImageOptions avatarOptions;
	private DisplayImageOptions defaultHeaderOptions;
	/**
	 * One DAO shared by every row lookup in showUserInfo; the background task creates its own
	 * instance for inserts.
	 */
	private FriendDao friendDao;

	public NoticeHistoryAdapter(Context context, List<Message> list,
			AttachClickListener listener) {
		super(context, list);
		this.listener = listener;
		imageLoader = ImageLoader.getInstance();
		avatarOptions = DisplayOptions.defaultOptions();
		defaultHeaderOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.f_default_header);
		friendDao = new FriendDao();
	}

	private SpannableString highLightContent(String content) {
		SpannableString s = null;
		try {
			s = new SpannableString(content);
			s.setSpan(new ForegroundColorSpan(Color.BLUE), 0, content.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * 从后台的json字符串中取出用户内容
	 */
	private String getContent(Message mNotice) {
		String content = "";
		try {
			content = mNotice.getContent();
			JSONObject obj = new JSONObject(content);
			if (obj.has("content")) {
				content = obj.getString("content");
			}
		} catch (Exception e) {
		}
		return content;
	}

	/**
	 * 兼容设置背景图片
	 */
	@SuppressWarnings("deprecation")
	private void setBackgroundCompat(TextView view, Drawable background) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}

	/**
	 * 显示发送者信息
	 * 
	 * @param viewSenderName
	 * @param senderId
	 */
	private void showUserInfo(TextView viewSenderName, String senderId) {
		try {
			// The local friend table is checked first. Only a cache miss starts a network lookup,
			// which fills the name asynchronously. A cached friend with an empty real name leaves
			// the name blank.
			viewSenderName.setText("");
			// This lookup runs on the UI thread; any exception from it is printed and leaves the
			// name empty as set above.
			Friend dbfriend = friendDao.getFriendById(mContext, senderId);
			if (dbfriend == null) {
				FriendNameTask nameTask = new FriendNameTask(mContext, viewSenderName, senderId);
				// Storing the task under the view's own id key marks it as the view's current
				// owner; FriendNameTask.showName compares this tag with itself before writing, and
				// bindView clears it on every rebind.
				viewSenderName.setTag(R.id.tv_sender_name, nameTask);
				nameTask.execute();
			} else if (dbfriend != null && !TextUtils.isEmpty(dbfriend.getRealName())) {
				viewSenderName.setText(dbfriend.getRealName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("ResourceAsColor")
	private void showAttachList(Message mNotice, GridView gvMedia) {
		List<AttachDescription> attachs = mNotice.getAttach_list();
		gvMedia.setVisibility(View.VISIBLE);
		// Null and empty lists both take the else branch, which hides the grid that was made
		// visible above.
		if (attachs != null && attachs.size() > 0) {
			// Example: a single attachment of type "1003" gives one column; two attachments, or
			// one of any other type, give three columns.
			if (attachs.size() == 1 && "1003".equals(attachs.get(0).type)) {
				gvMedia.setNumColumns(1);
			} else {
				gvMedia.setNumColumns(3);
			}
			// A fresh adapter is built on every bind; the same two ids are registered for click
			// and long click, and both kinds route back to this adapter's callbacks.
			AttachmentAdapter adapter = new AttachmentAdapter(mContext, mNotice, attachs);
			adapter.setOnInViewClickListener(R.id.ib_send_notice_audio, this);
			adapter.setOnInViewClickListener(R.id.iv_send_notice_img, this);
			adapter.setOnInViewLongClickListener(R.id.ib_send_notice_audio, this);
			adapter.setOnInViewLongClickListener(R.id.iv_send_notice_img, this);
			gvMedia.setAdapter(adapter);

		} else {
			gvMedia.setVisibility(View.GONE);
		}

	}

	@Override
	public void OnInternalClick(View parentV, View v, Integer position,
			Object values) {
		// Stores the cell's value on the view under the view's own id, so the AttachClickListener
		// can read it back with v.getTag(v.getId()).
		v.setTag(v.getId(), values);
		// Only the audio button and image ids are forwarded; any other id is ignored.
		switch (v.getId()) {
		case R.id.ib_send_notice_audio:
			if (listener != null) {
				listener.onAudioClick(v);
			}
			break;
		case R.id.iv_send_notice_img:
			if (listener != null) {
				listener.onImageClick(v);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 音频播放点击事件
	 */
	private View.OnClickListener audioClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (listener != null) {
				listener.onAudioClick(view);
			}
		}
	};
	/**
	 * 长按点击事件
	 */
	private View.OnLongClickListener longClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View view) {
			// The long press is consumed even when no listener is set, because the return below
			// sits outside this check.
			if (listener != null) {
				// 判断view是否为TextView，且长按时，将超链接设置为可单击时屏蔽，以增加长按的效果
				if (view instanceof TextView) {
					((TextView) view).setMovementMethod(LinkMovementHelper.getInstance());
				}
				// 调用长按点击的回调函数
				listener.onItemLongClick(view);
			}
			// 返回true，表示不执行短按事件
			return true;
		}
	};
	/**
	 * 图片点击事件
	 */
	private View.OnClickListener imageClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (listener != null) {
				listener.onImageClick(view);
			}
		}
	};

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView still shows its previous message, so each setter below must
		// overwrite that state.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_notices_history, null);
		}
		Message mNotice = this.getItem(position);
		final TextView viewSendTime = ViewFinder.findCachedView(convertView, R.id.tv_sendtime);
		// 发送者姓名
		final TextView viewSenderName = ViewFinder.findCachedView(convertView, R.id.tv_sender_name);
		final TextView viewMsg = ViewFinder.findCachedView(convertView, R.id.tv_text);
		final ImageView leftpic = ViewFinder.findCachedView(convertView, R.id.leftpic);
		final TextView subjectTV = ViewFinder.findCachedView(convertView, R.id.subject);
		final TextView jinru = ViewFinder.findCachedView(convertView, R.id.jinru);
		
		// 消息卡片
		MessageCardHelper cardHelper = new MessageCardHelper();
		cardHelper.bindCard(mNotice, leftpic, viewMsg, subjectTV, jinru);
		
		// 类型为12的消息显示固定的发送者名称
		viewSenderName.setTag(R.id.tv_sender_name, null);
		// The owner tag cleared just above makes any FriendNameTask still running for this view
		// skip its write. In one branch, a message type equal to DateUtil2.toInt(12) keeps its
		// fixed name. In the other, showUserInfo installs a new owner only on a cache miss, so a
		// cache hit is never overwritten by an older lookup.
		if (DateUtil2.toInt(12) == mNotice.getMessage_type()) {
			viewSenderName.setText("平安通");
		} else {
			showUserInfo(viewSenderName, mNotice.getSender_id());
		}
		final GridView gvMedia = ViewFinder.findCachedView(convertView, R.id.gv_media);
		// 显示发送时间
		viewSendTime.setText(DateUtil2.formatDate(DateUtil2.parseDate(
				mNotice.getCreated_at(),
				"yyyy-MM-dd HH:mm"), "yyyy年MM月dd日 HH:mm"));
		// 媒体（图片、语音）
		gvMedia.setTag(R.id.gv_media, mNotice);
		// The message is tagged on both the grid and the text under the R.id.gv_media key, so the
		// long-click callback can recover it from whichever view was pressed.
		gvMedia.setOnLongClickListener(longClickListener);
		// 显示消息内容
		viewMsg.setTag(R.id.gv_media, mNotice);
		viewMsg.setOnLongClickListener(longClickListener);
		// Runs after the tags and long-click listener are set, and rebuilds the grid's adapter on
		// every bind.
		showAttachList(mNotice, gvMedia);

		return convertView;
	}

	@Override
	public void onInternalLongClick(View parentV, View v, Integer position,
			Object values) {
		// Forwards to the same onItemLongClick callback the row's long-click listener uses, but
		// passes the attachment cell view.
		if (listener != null) {
			listener.onItemLongClick(v);
		}
	}

	/**
	 * Fetches a friend missing from the local table on a background thread, then writes the real
	 * name into the name view only if that view still belongs to this task.
	 */
	class FriendNameTask extends FixedAsyncTask<Void, Void, Friend> {
		
		private TextView nameView;
		
		private String userId;
		
		private Context context;
		
		FriendNameTask (Context context, TextView nameView, String userId) {
			this.nameView = nameView;
			this.userId = userId;
			this.context = context;
		}

		/**
		 * Calls the API with the current user's register name, password and device id plus the
		 * wanted user id. A found friend is inserted into the local table, so the next bind for
		 * this sender hits the cache in showUserInfo. Any exception, including a missing current
		 * user, is printed and yields null.
		 */
		protected Friend loadFriend(Void... params) {
			Friend dbfriend = null;
			try {
				dbfriend = ApiFacade.getInstance(context)
						.fetchFriendRequest(
								UserDbUtil.getCurrentUser(context)
										.getRegisterName(),
								UserDbUtil.getCurrentUser(context)
										.getPassword(), DeviceUtil.getDeviceId(context),
								userId);
				// 远程服务器找到用户信息，保存之
				if (dbfriend != null) {
					FriendDao friendDao = new FriendDao();
					friendDao.insertFriend(context, dbfriend);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return dbfriend;
		}
		
		protected void showName(Friend dbfriend) {
			// Example: a view bound to message A starts task A, then is recycled for message B,
			// whose bind clears the tag or sets task B. When task A finishes, the tag no longer
			// equals it, so its name is dropped. A null result or an empty real name leaves the
			// view unchanged.
			if (nameView.getTag(R.id.tv_sender_name) == this && dbfriend != null && !TextUtils.isEmpty(dbfriend.getRealName())) {
				nameView.setText(dbfriend.getRealName());
			}
		} 

		@Override
		protected Friend doInBackground(Void... params) {
			// Runs on the worker thread, so loadFriend must not touch views.
			return loadFriend(params);
		}

		@Override
		protected void onPostExecute(Friend result) {
			// 显示用户信息
			showName(result);
		}
	}

}
