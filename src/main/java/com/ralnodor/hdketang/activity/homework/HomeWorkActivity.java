/*
 * Shows one category of homework or notice messages in a pull-to-refresh list. Messages are loaded
 * from the local MessageDao ten at a time, and read and signed status is reported to the server.
 * The list type and sender come from the launching intent: onCreate builds the views, reads the
 * extras, then starts the first MessageLoadTask, and later loads come from pulling at the end or
 * from a "sign_status_update" broadcast. The itemActionListener callbacks open images, confirm and
 * submit a parent's sign-off, offer forward or delete, and play voice attachments. Voice playback
 * runs on worker threads and shares mediaPlayer, playingButton and playbackGeneration under
 * playerLock, so only the newest request keeps a player.
 */
package com.ralnodor.hdketang.activity.homework;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.HomeworkMessageAdapter;
import com.ralnodor.hdketang.adapter.listener.AttachClickListener;
import com.ralnodor.hdketang.activity.BigImageActivity;
import com.ralnodor.hdketang.activity.GroupTreeActivity;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.transfer.MessageSender;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.contact.DialogViews;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DialogHelper;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.http.listener.LocalProcessor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HomeWorkActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>{

	private String senderId ;
	private ImageButton playingButton;
	private MediaPlayer mediaPlayer;
	/**
	 * Guards mediaPlayer, playingButton and playbackGeneration, which are changed both by worker
	 * threads started in playVoiceMessage and by stopPlayback.
	 */
	private final Object playerLock = new Object();
	/**
	 * Counts playback requests. Each start or stop increments it, and a startPlayback whose number
	 * is no longer current releases its own player.
	 */
	private int playbackGeneration;
	/**
	 * The sign view tapped last; uiHandler disables it once the server accepts the sign-off.
	 */
	private TextView pendingCompleteView;
	private TextView titleView;
	private MessageDao messageDao;
	private FriendDao dbHelper;
	private HomeworkMessageAdapter adapter;
	private PullToRefreshListView pullToRefreshList;
	private ListView listView;
	private ClipboardManager clipboard;
	/**
	 * Read from the "message_type" extra. 7 and 18 select per-sender notice queries and
	 * sign-status reloads, and 0 leaves the default title.
	 */
	private int messageType;
	private AttachClickListener itemActionListener = new AttachClickListener() {
		@Override
		public void onImageClick(View v) {		
			// The attachment is stored as a tag keyed by the view's own id; the new Message
			// carries only the source image URL for BigImageActivity.
			AttachDescription attachDescription = (AttachDescription)v.getTag(v.getId());
			
			Message currentMsg = new Message();
			currentMsg.source_image_url = attachDescription.getSourseImgUrl();
			startActivity(new Intent(getContext(),BigImageActivity.class).putExtra("msg", currentMsg));
		}
		
		@Override
		public void onSignClick(View v) {
			TextView textView = (TextView) v;
			// Kept so the success path in uiHandler can disable this view after the dialog has
			// closed.
			pendingCompleteView = textView;

			showConfirmDialog("确认信息", "\n您的孩子已完成本次作业？\n",
					"是", "否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The message comes from the view's plain tag; submitSign does nothing
							// with a null message.
							Message msg = (Message) textView.getTag();
							submitSign(msg,textView);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {

						}
					});

		}
		@Override
		public void onShareClick(View v) {
			// Share views keep their message under the R.id.gv_media tag key; a view without one
			// opens no dialog.
			Message currentViewMessage = (Message) v.getTag(R.id.gv_media);
			if(currentViewMessage != null) {
				showShareDialog(v,currentViewMessage);
			}
		}
		
		@Override
		public void onVoiceClick(View v) {
			AttachDescription attachDescription= (AttachDescription)v.getTag(v.getId());
			Message currentVoiceMessage = new Message();
			// Only audio_path is filled in; playVoiceMessage turns it into a full URL.
			currentVoiceMessage.audio_path = attachDescription.source_url;
			playVoiceMessage(currentVoiceMessage,(ImageButton) v);
		}
		
		@Override
		public void onAttachmentClick(View v) {
			
		}
	};
	private List<Message> messages = new ArrayList<Message>();
	
	private String extractContent(Message message) {		
		String teacherContent = "";
		try {
			teacherContent = message.getContent();
			// type 12 carries plain text, the others a JSON object
			if(DateUtil2.toInt(message.getMessage_type())!=12){
				JSONObject object = new JSONObject(teacherContent);
				if(object.has("content")) {
					teacherContent = object.getString("content");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return teacherContent;
	}
	
	/**
	 * Pops a copy menu anchored at v. The confirm view forwards the message through
	 * GroupTreeActivity with message_type 9, and tapping the content view deletes it.
	 */
	private void showShareDialog(View v,final Message message) {	
		String text = message.content;
		DialogViews dv = DialogHelper.getInstance().showCopyMenu(this,
				v, R.layout.share_dialog, text);
		final Dialog dlg = dv.getDialog();
		dv.getContentView().setBackgroundResource(R.drawable.popup_side_l);
		dv.getConfirmView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("forward_msg", message);
				bundle.putInt("message_type", 9);				
				openActivity(GroupTreeActivity.class, bundle);
				dlg.dismiss();
			}
		});
		dv.getContentView().setOnClickListener(new View.OnClickListener() {
			// Deletes the stored row matching message id and sender, sends the "showtabtip"
			// broadcast for the chat tab, then drops the message from the list and rebinds the
			// adapter.
			private void removeMessage(Message message) {
				messageDao.deleteByIdAndSender(getContext(),message.message_id, message.sender_id);
				Intent intent = new Intent("showtabtip");
				intent.putExtra("info", "main_tab_chat");
				sendBroadcast(intent);
				messages.remove(message);
				listView.setAdapter(adapter);
				adapter.setList(messages);
			}

			public void onClick(View v) {
				removeMessage(message);
				dlg.dismiss();
			}
		});
		dv.getTitleView().setVisibility(View.GONE);
	}


	/**
	 * Posted to the UI thread because startPlayback calls it from a worker thread; the cast
	 * requires voice_play_notice to be an animation drawable.
	 */
	private void animatePlayIcon(final ImageButton playIcon) {
		runOnUiThread(new Runnable() {
			public void run() {
				playIcon.setImageResource(R.drawable.voice_play_notice);
				AnimationDrawable animation = (AnimationDrawable) playIcon.getDrawable();
				animation.start();
			}
		});
	}
	
	
	/**
	 * Runs on a worker thread because prepare() blocks while the URL loads. Example: tap A takes
	 * generation 1, then tap B takes 2 and resets A's icon. If A's prepare finishes after that,
	 * its check sees 1 != 2, so it releases its own player instead of replacing B's.
	 */
	private void startPlayback(final ImageButton playIcon, String url) {
		int generation;
		// Claiming the generation and stopping the old player share one lock, so stopPlayback
		// cannot run between them.
		synchronized (playerLock) {
			generation = ++playbackGeneration;
			resetPlayIcon(playingButton);

			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		final MediaPlayer player = new MediaPlayer();
		Logger.logInfo("url:" + url);
		// A failed load releases the player and resets the icon.
		try {
			player.reset();
			player.setDataSource(url);
			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			player.release();
			resetPlayIcon(playIcon);
			return;
		}

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				resetPlayIcon(playIcon);
				return true;
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				resetPlayIcon(playIcon);
			}
		});
		// Preparation happened outside the lock, so check again here: a newer start or a
		// stopPlayback in the meantime wins.
		synchronized (playerLock) {
			if (generation != playbackGeneration) {
				player.release();
				resetPlayIcon(playIcon);
				return;
			}
			mediaPlayer = player;
			player.start();
			player.setLooping(false);
			playingButton = playIcon;
			animatePlayIcon(playIcon);
		}
	}
	
	/**
	 * Resets the tapped icon, then starts playback on a new thread. Paths beginning with "/cache"
	 * get the backup address prefixed, and other paths are used unchanged. A null audio_path
	 * throws in startsWith and is caught by the outer handler.
	 */
	private void playVoiceMessage(Message msg,ImageButton vplay) {
		try {
			resetPlayIcon(vplay);
			String path = msg.audio_path;

			if (path.startsWith("/cache")) {
				path = AppConfig.getInstance().getBackupAddress() + path;
			}

			final String url = path;
			final ImageButton vplayCpoy = vplay;

			new Thread() {
				public void run() {
					try {
						startPlayback(vplayCpoy, url);
					} catch (Exception e) {
						e.printStackTrace();
						resetPlayIcon(vplayCpoy);
					}
				}
			}.start();
		} catch (Exception e1) {
			e1.printStackTrace();
			resetPlayIcon(vplay);
		}
	}
	
	/**
	 * Marks the message signed in memory and sends the sign status. Only a reply whose code is "1"
	 * updates the local database and, through uiHandler, disables the sign view and redraws the
	 * list. A failure shows the translated error as a toast.
	 */
	private void submitSign(final Message msg,TextView textView)
	{
		if (msg != null) {
			msg.receiver_id = UserDbUtil.getCurrentUser(getContext()).getUserId();
			msg.is_sign = 1;			
			final String messageId = msg.message_id;
			Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {
				@Override
				public void onResponse(CodeMessage codeMessage) {
					Logger.logInfo("提交统计信息成功，message_id=" + messageId);
				}
			};
			
			LocalProcessor localProcessor = new LocalProcessor() {
				@Override
				public void save2Local(Context context, Object data) {
					CodeMessage codeMessage = (CodeMessage) data;
					if(codeMessage != null && "1".equals(codeMessage.getCode())) {
						// The view and adapter are changed on the handler's looper, not in this
						// callback.
						uiHandler.sendEmptyMessage(0);
						updateLocalSignStatus(messageId);						
					}
				}

				private void updateLocalSignStatus(String messageID) {
					try {
						messageDao.markSigned(getContext(),messageID);
					} catch (Exception e) {
						e.printStackTrace();
						Logger.logError("系统通知或作业，本地更新家长签字状态失败");
					} 
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					ErrorMessageHelper em = new ErrorMessageHelper();
					String messageCode = em.getErrorMessage(getContext(), error);
					showToast(messageCode);
					Logger.logError("提交统计信息失败:" + messageCode);
				}
			};
			MessageSender.submitSignStatus(getContext(),msg, 
                    listener, errorListener,localProcessor);

		}
	}
	
	/**
	 * Only what == 0, sent after a successful sign-off, is handled.
	 */
	protected Handler uiHandler = new Handler() {
		public void handleMessage(android.os.Message message) {
			if (message.what == 0) {
				if (pendingCompleteView != null) {
					pendingCompleteView.setEnabled(false);
				}
				adapter.notifyDataSetChanged();
			}
			super.handleMessage(message);
		}
	};

	
	/**
	 * Null-checked because playingButton is null until the first playback starts.
	 */
	private void resetPlayIcon(final ImageButton playIcon) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (playIcon != null) {
					playIcon.clearAnimation();
					playIcon.setImageResource(R.drawable.voice_play_03);
				}
			}
		});
	}


	
	/**
	 * messageDao must exist before any MessageLoadTask runs, which is why onCreate calls this
	 * before initData.
	 */
	private void initViews() {
		ImageButton imgButton = (ImageButton) findViewById(R.id.image_btn_left);
		if (imgButton != null) {
			imgButton.setVisibility(View.VISIBLE);
			imgButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		messageDao = new MessageDao();
		dbHelper = new FriendDao();
		titleView = (TextView) findViewById(R.id.title);
		pullToRefreshList = (PullToRefreshListView) findViewById(R.id.msg_list);
		setupListView();
	}
	
	private void setupListView() {
		// Pulling at the end triggers onRefresh, which asks for the page after the messages
		// already shown.
		pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullToRefreshList.setOnRefreshListener(this);
		listView = pullToRefreshList.getRefreshableView();
		adapter = new HomeworkMessageAdapter(getContext(),messages,itemActionListener);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Everything here needs extras; without them messageType stays 0 and senderId null. The
	 * notification key joins type and sender, so type 7 with sender "abc" gives toKey("7abc").
	 */
	private void readIntentExtras() {
		if (!(getIntent().getExtras() == null)) {
			messageType = getIntent().getExtras().getInt("message_type");
			senderId = getIntent().getExtras().getString("sender_id");

			if (messageType != 0) {
				titleView.setText(MessageTypeHelper.getMessageTitle(messageType));
		}
		
		ActivityHelper.clearNotification(this, DateUtil2.toKey(messageType + senderId));
		UserDbUtil.updateSessionId(this,"7");

		int checkedId = getIntent().getExtras().getInt("checkedId");
		ActivityHelper.setCheckedId(getContext(),checkedId);
		}
	}
	
	/**
	 * Incrementing the generation also makes any startPlayback still preparing discard its player,
	 * besides stopping the current one.
	 */
	private void stopPlayback() {
		synchronized (playerLock) {
		playbackGeneration++;
		resetPlayIcon(playingButton);
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			Logger.logInfo("stop play...");
		}
		}

	}
	@Override
	protected void reloadData() {
		messages.clear();
		new MessageLoadTask().execute(messageType, messages.size(), 10);	
	}
	
	/**
	 * Params are (type, offset, page size). pageOffset keeps the offset so showResults can tell an
	 * empty first page from an exhausted later one.
	 */
	private class MessageLoadTask extends FixedAsyncTask {
		public Integer pageOffset;
		protected List<Message> loadMessages(Object... params) {
			try {
				pageOffset = (Integer) params[1];
				Object messageData = null;
				// Types 7 and 18 are queried per sender; every other type is queried by type
				// alone.
				if(messageType != 0
						&&(messageType==7||messageType==18)) {
					messageData = messageDao.queryNoticesBySender(HomeWorkActivity.this,(Integer) params[0],senderId,(Integer) params[1], (Integer) params[2]);
				}
				else if(messageType == 13) {
					messageData = messageDao.queryMessagesByType((Integer) params[0],(Integer) params[1], (Integer) params[2]);
				} else {
					messageData = messageDao.queryMessagesByType((Integer) params[0],(Integer) params[1], (Integer) params[2]);
				}
				
				if(messageData != null) {
					return (List<Message>) messageData;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logError(e.getMessage());
			}
			// Null, whether from an exception or a missing result, is treated by showResults like
			// an empty page.
			return null;
		}

		/**
		 * Reports each message not of type 12 as read to the server, then marks the whole category
		 * read locally, per sender for work types and per type otherwise. It then refreshes the
		 * unread count; exceptions are only printed.
		 */
		private void saveAndUpdate(List<Message> newMessages) {
			try {
				for (Message msg : newMessages) {	
					String  s= DateUtil2.toStr(msg.getMessage_type());
					if(!s.equals("12"))
					markAsRead(msg);
				}

				if(MessageTypeHelper.isWorkType(messageType)) {
					messageDao.markNoticesRead(senderId);
				} else {
					messageDao.markReadByType(HomeWorkActivity.this, messageType);
				}
				
				ActivityHelper.refreshUnreadCount(getContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Already-read messages are skipped. Others are marked read in memory first, and the local
		 * read flag is set only after a reply with code "1"; errors are logged, not shown.
		 */
		private void markAsRead(final Message msg) {		
			if (msg.is_read != 1) {
				msg.receiver_id = UserDbUtil.getCurrentUser(getContext()).getUserId();
				msg.is_read=1;
				final String messageId = msg.message_id;
				Response.Listener<CodeMessage> responseListener = new Response.Listener<CodeMessage>() {
					@Override
					public void onResponse(CodeMessage codeMessage) {
						Logger.logDebug("提交统计信息成功，message_id=" + messageId);
					}
				};
				
				LocalProcessor localProcessor = new LocalProcessor() {
					@Override
					public void save2Local(Context context, Object data) {
						CodeMessage codeMessage = (CodeMessage) data;
						if(codeMessage != null && "1".equals(codeMessage.getCode())) {
							updateLocalReadStatus(messageId);
						}
					}

					private void updateLocalReadStatus(String messageID) {
						try {
							messageDao.markStaticRead(getContext(),messageID);
						} catch (Exception e) {
							e.printStackTrace();
							Logger.logError("系统通知或作业，本地更新已读状态失败");
						} 
					}
				};
				Response.ErrorListener errorListener = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ErrorMessageHelper em = new ErrorMessageHelper();
						String messageCode = em.getErrorMessage(getContext(), error);
						Logger.logError("提交统计信息失败:" + messageCode);
					}
				};
				MessageSender.submitReadStatus(getContext(),msg, 
	                    responseListener, errorListener,localProcessor);
			}
		}
		
		
		
		protected List<Message> doInBackground(Object[] object) {
			return loadMessages(object);
		}
		
		/**
		 * Always ends the refresh spinner. An empty or null first page (offset 0) swaps the list
		 * for the "nothing" view, while an empty later page changes nothing.
		 */
		protected void showResults(List<Message> newMessages) {
			HomeWorkActivity.this.pullToRefreshList.onRefreshComplete();
			if (newMessages != null && newMessages.size() != 0) {
				appendMessages(newMessages);
				saveAndUpdate(newMessages);	
			} else if (pageOffset == 0) {
				findViewById(R.id.nothing).setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		}
		protected void onPostExecute(Object messageData) {
			showResults((List<Message>) messageData);
		}
	}

	/**
	 * The size is taken before adding so the list scrolls to the first new item.
	 */
	private void appendMessages(List<Message> newMessages) {	
		int pageOffset = messages.size();
		adapter.addAll(newMessages);
		listView.setSelection(pageOffset);
	}
	/**
	 * The receiver registered here is unregistered in onDestroy.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_xitongtuijian);
		initViews();
		readIntentExtras();
		initData();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("sign_status_update");
		this.registerReceiver(signStatusReceiver, intentFilter);
	}
	
	private void initData() {
		clipboard = (ClipboardManager) this
				.getSystemService(Context.CLIPBOARD_SERVICE);
		new MessageLoadTask().execute(messageType, messages.size(), 10);
	}
	/**
	 * super.onDestroy and the unregister share one try, so an error there is printed rather than
	 * thrown.
	 */
	public void onDestroy() {
		try {
			super.onDestroy();
			unregisterReceiver(signStatusReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A "sign_status_update" broadcast with a non-null "value" extra reloads from offset 0, but
	 * only for types 7 and 18 and only once the views exist.
	 */
	private BroadcastReceiver signStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getExtras() != null) {
				String value = intent.getExtras().getString("value");
				if(value != null) {
					if(pullToRefreshList != null) {
						if(messageType == 7
							|| messageType == 18) {
							messages.clear();
							new MessageLoadTask().execute(messageType, messages.size(), 10);	
						}
					}
				}
			}
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.logDebug(intent);
		this.finish();
		startActivity(intent);
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		new MessageLoadTask().execute(messageType, messages.size(), 10);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		stopPlayback();
	}
	
}
