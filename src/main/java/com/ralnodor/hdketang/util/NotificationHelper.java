/*
 * Turns an incoming Message into a system notification. showNotification asks buildNotifyItem for
 * a NotifyItem holding title, content, large icon, target activity, session id, tab id and click
 * intent, and drops the message when no item comes back. It also drops the message when the target
 * activity is on top, its session is the current user's active one and the screen is on. Otherwise
 * it posts a notification whose id and pending-intent request code both come from the session id,
 * which is the message type as text, so a newer message of the same type replaces the older
 * notification. Sound and vibration follow two preference switches, but only when more than two
 * seconds have passed since the last posted notification; that time is kept in a shared static
 * launch time.
 */
package com.ralnodor.hdketang.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.MainActivity;
import com.ralnodor.hdketang.activity.NoticesActivity;
import com.ralnodor.hdketang.activity.SchoolNoAttentionListActivity;
import com.ralnodor.hdketang.activity.leave.LeaveHistoryActivity;
import com.ralnodor.hdketang.activity.messages.AssessmentActivity;
import com.ralnodor.hdketang.activity.messages.ExpertRecommend;
import com.ralnodor.hdketang.activity.notice.NoticeHistoryActivity;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.GroupDao;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.NotifyItem;
import com.ralnodor.hdketang.contact.FriendNameResolver;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * 消息通知
 */
public class NotificationHelper {
	//最小通知时间间隔
	private static final long MIN_NOTIFY_INTERVAL = 2 * 1000;

	/**
	 * 显示消息通知
	 */
	public void showNotification(Context context, Message message) {
		// Taken once before any work, so the interval check and the stored launch time use the
		// same instant.
		long currentTime = System.currentTimeMillis();
		// A null item means this message shows no notification: a null message, message id "-1",
		// type 5 for a user who is not a parent, a type with no click target, or a build error.
		NotifyItem notifyItem = buildNotifyItem(context, message);
		if (null == notifyItem) {
			return;
		}
		// isActivityOnTop is false when targetClazz is null, which is the case for types 1–4, 14,
		// 20 and 4116 that set no target, so those are never suppressed here.
		if (isActivityOnTop(context, notifyItem.targetClazz) && isSessionActive(context, notifyItem.sessionId) 
				&& isScreenOn(context)) {
			return;
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// The session id serves as the request code. With FLAG_UPDATE_CURRENT, a later message of
		// the same session reuses the PendingIntent and replaces its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 
			DateUtil2.parseInt(notifyItem.sessionId), notifyItem.localIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		//设置声音与振动
		boolean ringSwith = PrefUtil.getBoolean(context, "push_ring_swith", true);
		// Both switches count as on when their preference has never been set.
		boolean vibrationSwith = PrefUtil.getBoolean(context, "push_vibration_swith", true);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		// 判断通知是否在最小通知间隔时间之外,才播放声音
		if (currentTime - UxinApplication.launchTime > MIN_NOTIFY_INTERVAL){
			// Reached only when more than 2000 ms have passed since launchTime. For example, a
			// second message 1500 ms after the first is posted with no defaults, so it is silent
			// and does not vibrate even with both switches on.
			if (ringSwith && vibrationSwith) {
				builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			} else if (ringSwith) {
				builder.setDefaults(Notification.DEFAULT_SOUND);
			} else if (vibrationSwith) {
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
		}
		builder.setTicker(notifyItem.content);
		Notification notification = builder
				.setContentTitle(notifyItem.title)
				.setContentText(notifyItem.content)
				.setSmallIcon(R.drawable.icon)
				.setAutoCancel(true)
				.setLargeIcon(notifyItem.largeIcon)
				.setContentIntent(pendingIntent)
				.build();
		notificationManager.notify(DateUtil2.parseInt(notifyItem.sessionId), 
				notification);
		// Written only after a notification is actually posted, so suppressed or dropped messages
		// do not restart the quiet window.
		UxinApplication.launchTime = currentTime;
	}


    //解析构建消息通知内容项
    private NotifyItem buildNotifyItem(Context context, Message message) {
        // A null message, message id "-1", a non-parent user for type 5, a type with no case
        // below, or any exception while building all yield null, and then no notification is
        // posted.
        if (message == null) {
            return null;
        }
        // The item is filled in stages: icon and title come from the helper methods, content comes
        // from the assignment check or buildContentText, and then the switch sets per-type fields,
        // which may overwrite title and content.
        NotifyItem notifyItem = new NotifyItem();
        Intent intent = null;
        try {
            if ("-1".equals(message.getMessage_id())) {
                return null;
            }
            int messageType = message.getMessage_type();
            // The switch keys on this converted value, while every case stores the raw type, as
            // text, as the session id.
            int c = DateUtil2.toInt(message.getMessage_type());
            String groupId = message.group_id;
            String senderId = message.sender_id;
            notifyItem.largeIcon = getNotifyIcon(context, message);
            notifyItem.title = getNotifyTitle(context, message);

            // Assignment-type messages with local id 0 use their source as title and their raw
            // content, skipping the sender-name prefix.
            if (MessageTypeHelper.isAssignmentType(message.getMessage_type())
                    && message.id == 0) {
                notifyItem.title = message.getMessage_source();
                notifyItem.content = message.getContent();
            } else {
                notifyItem.content = buildContentText(context, message);
            }

            switch (c) {
                case 1:
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.sessionId = messageType + "";
                    notifyItem.checkedId = R.id.main_tab_chat;
                    break;
                // Types 2–4, and 4116 further down, replace the built text with the raw message
                // content, so no sender prefix is shown.
                case 2:
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.sessionId = messageType + "";
                    notifyItem.content = message.content;
                    notifyItem.checkedId = R.id.main_tab_chat;
                    break;
                case 3:
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.sessionId = messageType + "";
                    notifyItem.content = message.content;
                    notifyItem.checkedId = R.id.main_tab_chat;
                    break;
                case 4:
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.sessionId = messageType + "";
                    notifyItem.content = message.content;
                    notifyItem.checkedId = R.id.main_tab_chat;
                    break;
                // Only parent users get this type; for anyone else the method returns null. The
                // user lookup here uses the application context, not the context argument.
                case 5:
                    //仅家长接收推荐通知
                    if (UserDbUtil.getCurrentUser(UxinApplication.getContext()).isParent()) {
                        intent = new Intent(context, ExpertRecommend.class);
                        notifyItem.targetClazz = ExpertRecommend.class;
                        notifyItem.checkedId = R.id.main_tab_edu_app;
                        notifyItem.sessionId = messageType + "";
                    } else {
                        return null;
                    }
                    break;
                // Types 6, 7, 12 and 13 all go through buildNoticesIntent.
                case 6:
                    //点击跳转目标列表
                    intent = buildNoticesIntent(context, notifyItem, messageType);
                    break;
                case 7:
                    //点击跳转目标列表
                    intent = buildNoticesIntent(context, notifyItem, messageType);
                    break;
                case 8:
                    intent = new Intent(context, LeaveHistoryActivity.class);
                    intent.putExtra("title", MessageTypeHelper.getMessageTitle(messageType));
                    notifyItem.targetClazz = LeaveHistoryActivity.class;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    notifyItem.sessionId = messageType + "";
                    break;
                case 9:
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("title", MessageTypeHelper.getMessageTitle(messageType));
                    notifyItem.targetClazz = MainActivity.class;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    notifyItem.sessionId = messageType + "";
                    break;
                case 10:
                    intent = new Intent(context, NoticeHistoryActivity.class);
                    intent.putExtra("title", MessageTypeHelper.getMessageTitle(messageType));
                    notifyItem.targetClazz = NoticeHistoryActivity.class;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    notifyItem.sessionId = messageType + "";
                    break;
                case 11:
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.targetClazz = MainActivity.class;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    notifyItem.sessionId = messageType + "";
                    break;
                case 12:
                    intent = buildNoticesIntent(context, notifyItem, messageType);
                    break;
                case 13:
                    intent = buildNoticesIntent(context, notifyItem, messageType);
                    break;
                case 14: //学生考勤
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.sessionId = messageType + "";
                    notifyItem.title = "学生考勤";
                    notifyItem.content = message.content;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    break;
                case 16:
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.targetClazz = MainActivity.class;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    notifyItem.sessionId = messageType + "";
                    break;
                case 17:
                    intent = new Intent(context, SchoolNoAttentionListActivity.class);
                    notifyItem.targetClazz = SchoolNoAttentionListActivity.class;
                    notifyItem.checkedId = R.id.main_tab_chat;
                    notifyItem.sessionId = messageType + "";
                    break;
                case 18:
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("title", MessageTypeHelper.getMessageTitle(messageType));
                    notifyItem.targetClazz = MainActivity.class;
                    notifyItem.checkedId = R.id.main_tab_zy;
                    notifyItem.sessionId = messageType + "";
                    break;
                // The content is JSON. If it has json_text, that field is itself a JSON string
                // whose content key is shown, so {"json_text":"{\"content\":\"Hi\"}"} gives Hi;
                // otherwise the top-level content key is used. Malformed JSON or a missing key
                // throws, and the catch below then returns null.
                case 20: //回评通知
                    intent = new Intent(context, AssessmentActivity.class);
                    notifyItem.sessionId = messageType + "";
                    JSONObject jsonObject = new JSONObject(message.content);
                    String text = "";
                    if (jsonObject.has("json_text")) {
                        JSONObject jsonObjectStudent = new JSONObject(jsonObject.getString("json_text"));
                        text = jsonObjectStudent.getString("content");
                    } else {
                        text = jsonObject.getString("content");
                    }
                    notifyItem.content = text;
                    notifyItem.checkedId = R.id.main_tab_chat;
                    break;
                case 4116:
                    intent = new Intent(context, MainActivity.class);
                    notifyItem.sessionId = messageType + "";
                    notifyItem.content = message.content;
                    notifyItem.checkedId = R.id.main_tab_chat;
                    break;
                // These types have no click target, so no item is built for them.
                default:
                    //其他类型没有点击跳转目标
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The extras carry the raw type, the session id and the tab id so that the target screen
        // can pick its tab and session.
        try {
            intent.putExtra("message_type", message.getMessage_type());
            intent.putExtra("sessionId", notifyItem.sessionId);
            intent.putExtra("checkedId", notifyItem.checkedId);
            notifyItem.localIntent = intent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notifyItem;
    }

	/**
	 * Opens NoticesActivity on the chat tab, with the type as session id, and records
	 * NoticesActivity as the target for the on-top check.
	 */
	private Intent buildNoticesIntent(Context context, NotifyItem notifyItem, int messageType) {
		Intent intent;
		intent = new Intent(context, NoticesActivity.class);
		notifyItem.targetClazz = NoticesActivity.class;
		notifyItem.checkedId = R.id.main_tab_chat;
		notifyItem.sessionId = messageType + "";
		return intent;
	}

	//解析构建内容文本
	private String buildContentText(Context context, Message message) {
		// Starts from parseNotifyContent and prefixes the sender's display name, so name N with
		// content Hello gives "N:Hello". Without a sender id the content stands alone. Any
		// exception returns whatever text had been built so far.
		String sourceText = "";
		try {
			if (message != null){
				sourceText = message.parseNotifyContent();
			}

			//发送消息"XX:" 内容
			if (!TextUtils.isEmpty(message.sender_id)){
				String userNameOrDefault = new FriendNameResolver().
						getRealNameOrDefault(context, message.sender_id);
				sourceText = userNameOrDefault + ":" + sourceText;
			}
			return sourceText;
		} catch (Exception e){
			return sourceText;
		}
	}

	/**
	 * 判断是否亮屏状态
	 */
	public boolean isScreenOn(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}

	/**
	 * 判断指定Activity是否在最上层
	 */
	public boolean isActivityOnTop(Context context, Class<? extends Activity> clazz) {
		if (clazz == null) {
			return false;
		}
		// Looks only at the top activity of the single most recent task and compares full class
		// names.
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		if (tasks.size() > 0) {
			String name = tasks.get(0).topActivity.getClassName();
			if (clazz.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断某个聊天会话是否正处于激活状态
	 */
	public boolean isSessionActive(Context context, String sessionId) {
		// True only when the id is non-empty and equals the session id stored on the current user.
		return !TextUtils.isEmpty(sessionId)
				&& sessionId.equals(UserDbUtil.getCurrentUser(context).getSessionId());
	}

	/**
	 * 获取标题
	 */
	public String getNotifyTitle(Context context, Message uxinMessage) {
		// Types below 5 are titled by the group name for group messages, or by the sender's
		// resolved name otherwise. With neither id, or on any exception, the default title is
		// kept. Types 5 and above use MessageTypeHelper's title for the type.
		int messageType = uxinMessage.getMessage_type();
		int c = DateUtil2.toInt(uxinMessage.getMessage_type());
		String text = "优教通";
		try {
			if (c < 5) {
				String groupId = uxinMessage.group_id;
				String senderId = uxinMessage.sender_id;
				if (TextUtils.isEmpty(groupId) && TextUtils.isEmpty(senderId)) {
					return text;
				}
				if (TextUtils.isEmpty(groupId)) { // 非群消息
					FriendNameResolver m = new FriendNameResolver();
					text = m.getRealNameOrDefault(context, senderId);
				} else { // 群消息
					GroupDao g = new GroupDao();
					text = g.getFriendGroupById(context, groupId).getGroupName();
				}
			} else {
				text = MessageTypeHelper.getMessageTitle(messageType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return text;
		}
		return text;
	}

	/**
	 * 判断教师是否需要弹消息通知
	 */
	public boolean shouldNotifyForTeacher(Context context, String messgaeType) {
		// True only for teacher users and types other than "5" and "6". A failed lookup, or a null
		// type for a teacher, ends in the catch and yields false.
		boolean flag = false;
		try {
			if (UserDbUtil.getCurrentUser(context).isTeacher() && !messgaeType.equals("5")
					&& !messgaeType.equals("6")) {
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 获取消息所属分类的新消息图标
	 */
	public Bitmap getNotifyIcon(Context context, Message message) {
		// Starts from the general notice icon, which types 6–8, 10, 12, 13, 16, 18 and 20 keep,
		// while a few types get their own icon. Every other type is treated as chat: group chats
		// get the group icon, and private chats try the sender's avatar from the image loader's
		// disk cache.
		int drawableId = R.drawable.tongzhi;
		String friendHeaderFile = "";
		File file = null;
		DiskCache diskCache = null;
		boolean isTeacher = UserDbUtil.getCurrentUser(context).isTeacher();
		switch (DateUtil2.toInt(message.getMessage_type())) {
		case 5://推荐
			drawableId = isTeacher ? R.drawable.ico_recommend_teacher : R.drawable.ico_recommend_parent;
			break;
		case 6:
		case 7:
		case 8:
		case 10:
		case 12:
		case 13:
		case 16:
		case 18:
		case 20:
			//使用默认通知图标
			break;
		case 9: //作业提醒
			drawableId = R.drawable.zuoye;
			break;
		case 11:
			drawableId = R.drawable.ico_teacher_recommend;
			break;
		case 14: //考勤
			drawableId = R.drawable.ico_attendance_normal;
			break;
		case 17:
			drawableId = R.drawable.xuexiaohao;
			break;
		default:
			//个人通知图片
			if (!TextUtils.isEmpty(message.group_id)) { //群聊
				drawableId = R.drawable.qunzu;
			} else { //私聊
			    try {
			    	diskCache = ImageLoader.getInstance().getDiskCache();
					Friend friend = new FriendDao().getFriendById(context, message.sender_id);
					friendHeaderFile = friend.getHeader_image_url();
					// The cache key is the backup address followed by the friend's header image
					// URL. An empty or missing cache file, or any error such as an unknown friend,
					// falls back to the default header icon.
					file = diskCache.get(AppConfig.getInstance().getBackupAddress()
										+ friendHeaderFile);
					if (!FileUtils.isEmptyFile(file)){
						// A usable cached avatar is decoded and returned at once, skipping the
						// resource decode at the end.
						return BitmapFactory.decodeFile(file.getAbsolutePath());
					}else {
						drawableId=R.drawable.f_default_header;
					}
				} catch (Exception e) {
					e.printStackTrace();
                    drawableId=R.drawable.f_default_header;
				}
			}
		}

		return BitmapFactory.decodeResource(context.getResources(), drawableId);
	}
}
