/*
 * Static helpers shared by screens. Format checks look up fixed lowercase extension sets after
 * norm cleans a format string, or after extensionOf pulls one from a file name. Openers route a
 * URL, file, message or image list to the in-app web page, an external viewer or the image pager.
 * Other helpers download then open a file, show or hide the soft keyboard, vibrate, cancel
 * notifications, and broadcast unread refreshes and tab switches. Every launch goes through start,
 * and external viewing goes through viewWithType, whose false result lets callers fall back.
 */
package com.ralnodor.hdketang.activity.base;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.CommonWebActivity;
import com.ralnodor.hdketang.activity.ImageViewPagerActivity;
import com.ralnodor.hdketang.activity.RecommendDetail;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.ImageDetailEntity;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.ResDescription;
import com.ralnodor.hdketang.entity.TopicAttach;
import com.ralnodor.hdketang.entity.VcomResourse;
import com.ralnodor.hdketang.util.AttachTypeUtil;
import com.ralnodor.hdketang.util.ChatTabNotifier;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.FileDownloader;
import com.ralnodor.hdketang.util.PrefUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 界面共用的小功能: 资源格式判断与打开、图片浏览、软键盘、会话通知、底部页签切换、未读数刷新。
 */
public class ActivityHelper {

	/** 会话列表/未读数刷新广播 */
	public static final String ACTION_CHAT_LIST = "com.meijiale.macyandlarry.activity.CHATLIST";
	/** 主界面页签提示/切换广播 (MainActivity 接收, extra checkedId 为要选中的页签 id) */
	public static final String ACTION_TAB_TIP = "showtabtip";
	/** 每日推荐的消息类型 */
	public static final int TYPE_RECOMMEND = 5;

	/**
	 * Entries must be lowercase and have no dot, because lookups use norm or extensionOf output.
	 * mimeOf also uses the media sets as a fallback.
	 */
	private static final Set<String> IMAGE = set("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final Set<String> VIDEO = set("mp4", "3gp", "avi", "wmv", "flv", "f4v", "mkv", "mov", "rm",
			"rmvb", "mpg", "mpeg", "m4v");
	private static final Set<String> AUDIO = set("mp3", "amr", "aac", "wav", "wma", "ogg", "m4a", "mid", "midi");
	private static final Set<String> DOCUMENT = set("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pps", "pdf",
			"txt", "wps", "swf");
	private static final Set<String> ARCHIVE = set("zip", "rar", "7z", "tar", "gz");
	private static final Set<String> WEB_PAGE = set("html", "htm", "shtml", "jsp", "php", "asp", "aspx");

	private static Set<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}

	/**
	 * Example: " .JPG " becomes "jpg". Null becomes "", which matches no set.
	 */
	private static String norm(String format) {
		if (format == null) {
			return "";
		}
		String f = format.trim().toLowerCase(Locale.US);
		if (f.startsWith(".")) {
			f = f.substring(1);
		}
		return f;
	}

	/** 文件名的扩展名 (小写, 不含点) */
	static String extensionOf(String fileName) {
		if (fileName == null) {
			return "";
		}
		String name = fileName;
		// The query string is cut first, so "a.mp4?x=1.2" still gives "mp4".
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		int dot = name.lastIndexOf('.');
		int slash = name.lastIndexOf('/');
		// A dot before the last slash belongs to a directory. Example: "/a.b/file" gives "", and
		// so does a name with no dot.
		if (dot < 0 || dot < slash) {
			return "";
		}
		return name.substring(dot + 1).toLowerCase(Locale.US);
	}

	// ------------------------------------------------------------------ 格式判断

	public static boolean isImageFormat(String format) {
		return IMAGE.contains(norm(format));
	}

	public static boolean isGif(String format) {
		// Compares the normalized value, so ".GIF" and "gif" both match.
		return "gif".equals(norm(format));
	}

	public static boolean isVideoFormat(String format) {
		return VIDEO.contains(norm(format));
	}

	public static boolean isAudioFormat(String format) {
		return AUDIO.contains(norm(format));
	}

	/** 音视频 (在线播放) */
	public static boolean isMediaFormat(String format) {
		return isVideoFormat(format) || isAudioFormat(format);
	}

	public static boolean isDocumentFormat(String format) {
		return DOCUMENT.contains(norm(format));
	}

	/** 应用 (只能在电脑/应用内使用) */
	public static boolean isAppFormat(String format) {
		// These format checks compare the normalized string against fixed words rather than sets.
		String f = norm(format);
		return "app".equals(f) || "exe".equals(f) || "ipa".equals(f);
	}

	public static boolean isApkFormat(String format) {
		return "apk".equals(norm(format));
	}

	public static boolean isArchiveFormat(String format) {
		return ARCHIVE.contains(norm(format));
	}

	/** 电子书 */
	public static boolean isBookFormat(String format) {
		String f = norm(format);
		return "book".equals(f) || "epub".equals(f) || "ebook".equals(f);
	}

	/** 互动课 (需解析的课件资源) */
	public static boolean isLessonFormat(String format) {
		String f = norm(format);
		return "lesson".equals(f) || "hdk".equals(f) || "course".equals(f);
	}

	/** 图文消息 */
	public static boolean isMessageFormat(String format) {
		String f = norm(format);
		return "message".equals(f) || "msg".equals(f) || "text".equals(f) || "news".equals(f);
	}

	public static boolean isUrlFormat(String format) {
		String f = norm(format);
		return "url".equals(f) || "link".equals(f);
	}

	public static boolean isWebPageFormat(String format) {
		return WEB_PAGE.contains(norm(format));
	}

	public static boolean isLinkFormat(String format) {
		return isUrlFormat(format) || isWebPageFormat(format);
	}

	/** 需用其它应用打开的格式 (文档、压缩包、安装包) */
	public static boolean isExternalFormat(String format) {
		// Combines the document, archive and installer checks. Media and images are handled by
		// their own checks.
		return isDocumentFormat(format) || isArchiveFormat(format) || isApkFormat(format);
	}

	public static boolean isImageFile(String fileName) {
		// Takes a file name or URL rather than a bare format; the extension is pulled out first.
		return isImageFormat(extensionOf(fileName));
	}

	public static boolean isVideoFile(String fileName) {
		return isVideoFormat(extensionOf(fileName));
	}

	public static boolean isAudioFile(String fileName) {
		return isAudioFormat(extensionOf(fileName));
	}

	// ------------------------------------------------------------------ 打开资源

	/** 在应用内网页中打开 */
	public static void openUrl(Context context, String url) {
		// An empty URL only shows a toast, and nothing is launched.
		if (TextUtils.isEmpty(url)) {
			toast(context, "链接地址为空");
			return;
		}
		Intent intent = new Intent(context, CommonWebActivity.class);
		intent.putExtra("url", url);
		start(context, intent);
	}

	/** 文档与音视频: 交给能打开该类型的应用, 没有时在网页中打开 */
	public static void openContentUrl(Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			toast(context, "资源地址为空");
			return;
		}
		// mimeOf may return null, and then the intent carries only the URI. If no app handles it,
		// the same URL opens in the in-app web page.
		if (!viewWithType(context, Uri.parse(url), mimeOf(url))) {
			openUrl(context, url);
		}
	}

	public static void openMedia(Context context, String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		// Unlike openContentUrl, there is no web fallback; the user only gets a toast.
		if (!viewWithType(context, Uri.parse(path), mimeOf(path))) {
			toast(context, "没有可以播放该文件的应用");
		}
	}

	public static void playMedia(Object context, String url) {
		// The argument must be a Context, because it is cast directly.
		openContentUrl((Context) context, url);
	}

	/** 打开本地图片 */
	public static void openImage(Context context, File file, String fileName) {
		List<ImageDetailEntity> list = new ArrayList<ImageDetailEntity>();
		ImageDetailEntity entity = new ImageDetailEntity();
		entity.url = "file://" + file.getAbsolutePath();
		entity.thumbnail = entity.url;
		list.add(entity);
		startImageViewer(context, list, 0, true);
	}

	/** 打开最近一次载入的资源描述 (缓存 "resourses") 中的第一个资源 */
	public static void openExternal(Object context) {
		Context ctx = (Context) context;
		ResDescription description = cachedResource(ctx);
		// hasContent is checked before res_list.get(0) is read, so only the first resource is ever
		// opened.
		if (description == null || !description.hasContent()) {
			toast(ctx, "资源不存在");
			return;
		}
		VcomResourse res = description.res_list.get(0);
		openContentUrl(ctx, res.path);
	}

	/** 打开推荐消息中的链接 */
	public static void openLink(Object context, Message message) {
		Context ctx = (Context) context;
		// A message with no detail is ignored without feedback. An empty content URL reaches
		// openUrl, which shows its toast.
		if (message == null || message.getDetail() == null) {
			return;
		}
		openUrl(ctx, message.getDetail().getContent_url());
	}

	public static void openContentUrl(Activity activity, String url) {
		openContentUrl((Context) activity, url);
	}

	/** 应用类资源: 提示在电脑上使用 */
	public static void showAppHint(Context context) {
		toast(context, "该资源为应用程序，请在电脑上使用");
	}

	public static void showAppTip(Context context) {
		showAppHint(context);
	}

	public static void openAppPage(Activity activity) {
		showAppHint(activity);
	}

	public static void showArchiveTip(Context context) {
		toast(context, "该资源为压缩包，请在电脑上下载使用");
	}

	public static void openBookPage(Activity activity) {
		toast(activity, "该资源为电子书，请在电脑上阅读");
	}

	/** 互动课: 打开缓存资源描述中的课件, 没有时打开消息链接 */
	public static void openLesson(Activity activity, Message message) {
		ResDescription description = cachedResource(activity);
		// Falls back to the message link when the cache holds no usable resource description.
		if (description != null && description.hasContent()) {
			openContentUrl(activity, description.res_list.get(0).path);
		} else {
			openLink(activity, message);
		}
	}

	/** 推荐/图文消息详情 */
	public static void openMessage(Context context, Message message) {
		if (message == null) {
			return;
		}
		Intent intent = new Intent(context, RecommendDetail.class);
		intent.putExtra("forward_msg", message);
		start(context, intent);
	}

	public static void startMessageActivity(Context context, Message message) {
		openMessage(context, message);
	}

	public static void openMessageDetail(Activity activity, Message message) {
		openMessage(activity, message);
	}

	/**
	 * 聊天消息点击: 带详情的推荐消息打开详情, 图片消息打开大图, 其余按附件打开。
	 * mode 1 表示本地文件。
	 */
	public static void openMessage(Context context, int mode, Message message, int position) {
		if (message == null) {
			return;
		}
		// The checks run in order: a detail with a content URL wins over an image, which wins over
		// attachments. position is only used in the attachment branch.
		if (message.getDetail() != null && !TextUtils.isEmpty(message.getDetail().getContent_url())) {
			openMessage(context, message);
		} else if (!TextUtils.isEmpty(message.source_image_url)) {
			List<ImageDetailEntity> list = new ArrayList<ImageDetailEntity>();
			ImageDetailEntity entity = new ImageDetailEntity();
			entity.url = message.source_image_url;
			entity.thumbnail = message.thumb_image_url;
			list.add(entity);
			startImageViewer(context, toLocal(list, mode == 1), 0, mode == 1);
		} else if (message.getAttach_list() != null && !message.getAttach_list().isEmpty()) {
			openImagePreview(context, mode, message.getAttach_list(), position);
		}
	}

	// ------------------------------------------------------------------ 图片浏览

	/**
	 * 大图浏览。images: AttachDescription / ImageDetailEntity / TopicAttach / VcomResourse / 字符串 的列表;
	 * mode 1 为本地图片 (绝对路径), 0 为服务器地址 (相对路径由浏览界面补全)。
	 */
	public static void openImagePreview(Context context, int mode, Object images, Integer position) {
		List<ImageDetailEntity> list = toImageList(images);
		if (list.isEmpty()) {
			return;
		}
		// A null position means the first image. startImageViewer also resets out-of-range values
		// to 0.
		int pos = position == null ? 0 : position;
		startImageViewer(context, toLocal(list, mode == 1), pos, mode == 1);
	}

	public static void openImagePreview(Context context, int mode, Object images, int position) {
		openImagePreview(context, mode, images, Integer.valueOf(position));
	}

	public static void openImageViewer(Context context, int mode, Object images, int position) {
		openImagePreview(context, mode, images, Integer.valueOf(position));
	}

	public static void showImages(Context context, int mode, Object images, Integer position) {
		openImagePreview(context, mode, images, position);
	}

	public static void showImages(Context context, int mode, Object images, int position) {
		openImagePreview(context, mode, images, Integer.valueOf(position));
	}

	public static void showAttachment(Context context, int mode, Object images, Integer position) {
		openImagePreview(context, mode, images, position);
	}

	public static void showAttachmentGallery(Context context, int mode, Object images, int position) {
		openImagePreview(context, mode, images, Integer.valueOf(position));
	}

	/** 各种图片列表转成浏览界面的数据; 无法识别或不是图片的项略过 */
	static List<ImageDetailEntity> toImageList(Object images) {
		List<ImageDetailEntity> list = new ArrayList<ImageDetailEntity>();
		// A value that is not a List is treated as a single item, and null gives an empty list.
		if (!(images instanceof List)) {
			if (images != null) {
				ImageDetailEntity one = toImage(images);
				if (one != null) {
					list.add(one);
				}
			}
			return list;
		}
		for (Object item : (List<?>) images) {
			ImageDetailEntity entity = toImage(item);
			if (entity != null) {
				list.add(entity);
			}
		}
		return list;
	}

	private static ImageDetailEntity toImage(Object item) {
		ImageDetailEntity entity = null;
		if (item instanceof ImageDetailEntity) {
			entity = (ImageDetailEntity) item;
		} else if (item instanceof AttachDescription) {
			AttachDescription attach = (AttachDescription) item;
			// Attachments flagged isAdd, those without a source URL, and those of one excluded
			// type code are skipped.
			if (attach.isAdd || TextUtils.isEmpty(attach.source_url) || "1002".equals(attach.type)) {
				return null;
			}
			entity = new ImageDetailEntity();
			entity.url = attach.source_url;
			// An empty thumbnail falls back to the source URL. TopicAttach below does the same.
			entity.thumbnail = TextUtils.isEmpty(attach.thumb_url) ? attach.source_url : attach.thumb_url;
		} else if (item instanceof TopicAttach) {
			TopicAttach attach = (TopicAttach) item;
			if (!AttachTypeUtil.isImageAttach(attach)) {
				return null;
			}
			entity = new ImageDetailEntity();
			entity.url = attach.fileurl;
			entity.thumbnail = TextUtils.isEmpty(attach.thumb) ? attach.fileurl : attach.thumb;
		} else if (item instanceof VcomResourse) {
			VcomResourse res = (VcomResourse) item;
			if (TextUtils.isEmpty(res.path)) {
				return null;
			}
			entity = new ImageDetailEntity();
			entity.url = res.path;
			entity.thumbnail = res.path;
		} else if (item instanceof String && !TextUtils.isEmpty((String) item)) {
			entity = new ImageDetailEntity();
			entity.url = (String) item;
			entity.thumbnail = (String) item;
		}
		return entity;
	}

	/** 本地路径补 file:// 前缀 */
	private static List<ImageDetailEntity> toLocal(List<ImageDetailEntity> list, boolean local) {
		// Non-local lists are passed through as is.
		if (!local) {
			return list;
		}
		List<ImageDetailEntity> result = new ArrayList<ImageDetailEntity>();
		for (ImageDetailEntity e : list) {
			// Copies are made because ImageDetailEntity items from the caller's own list are
			// passed through as the same objects, and changing them would alter the caller's data.
			ImageDetailEntity copy = new ImageDetailEntity();
			copy.isSeleted = e.isSeleted;
			copy.url = fileUri(e.url);
			copy.thumbnail = fileUri(e.thumbnail);
			result.add(copy);
		}
		return result;
	}

	private static String fileUri(String path) {
		if (path != null && path.startsWith("/")) {
			return "file://" + path;
		}
		return path;
	}

	private static void startImageViewer(Context context, List<ImageDetailEntity> list, int position,
			boolean absolutePath) {
		// Out-of-range positions fall back to the first image instead of failing in the viewer.
		if (position < 0 || position >= list.size()) {
			position = 0;
		}
		Intent intent = new Intent(context, ImageViewPagerActivity.class);
		intent.putExtra("select_position", position);
		// Copied into an ArrayList so that the extra is Serializable, whatever List implementation
		// came in.
		intent.putExtra("image_data", (Serializable) new ArrayList<ImageDetailEntity>(list));
		intent.putExtra("absolute_path", absolutePath);
		start(context, intent);
	}

	// ------------------------------------------------------------------ 下载

	/** 下载文件到资源目录 (/unxin/resources) 后打开 */
	public static void downloadFile(final Context context, String url, String fileName) {
		if (TextUtils.isEmpty(url)) {
			toast(context, "文件地址为空");
			return;
		}
		// A progress dialog needs an activity window, so other contexts download without one.
		final ProgressDialog dialog = context instanceof Activity ? new ProgressDialog(context) : null;
		if (dialog != null) {
			dialog.setMessage("正在下载…");
			dialog.setCancelable(false);
			dialog.show();
		}
		FileDownloader downloader = FileDownloader.getInstance();
		// The save path is set on the shared downloader instance before download starts.
		downloader.setSavePath(fileName);
		downloader.download(context, url, new FileDownloader.DownloadListener2() {
			@Override
			public void onLengthReceived(int total) {
			}

			@Override
			public void onProgress(int value) {
			}

			@Override
			public void onFinished(File file) {
				dismiss(dialog);
				if (file != null) {
					// The finished file is opened by its MIME type through openMedia. A null file
					// only closes the dialog.
					openMedia(context, Uri.fromFile(file).toString());
				}
			}

			@Override
			public void onError(String errorMessage) {
				dismiss(dialog);
				// An empty error message is replaced by a generic failure text.
				toast(context, TextUtils.isEmpty(errorMessage) ? "下载失败" : errorMessage);
			}
		});
	}

	private static void dismiss(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			try {
				// dismiss can throw when the dialog's window is already detached, for example
				// after the activity has closed.
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// 窗口已关闭
			}
		}
	}

	// ------------------------------------------------------------------ 软键盘

	public static void hideKeyboard(Context context, EditText editText) {
		hideSoftInput(context, editText);
	}

	public static void hideSoftInput(Context context, EditText editText) {
		if (editText == null) {
			return;
		}
		// Hiding needs a window token, and a null input service is skipped.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(Context context, EditText editText) {
		showSoftInput(context, editText);
	}

	public static void showSoftInput(Context context, View view) {
		if (view == null) {
			return;
		}
		// The input method only shows for a focused view, so focus is requested first.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void toggleSoftInput(Context context, EditText editText) {
		if (editText == null) {
			return;
		}
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.toggleSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	/** 延迟收起当前焦点的软键盘 */
	public static void hideKeyboardDelayed(final Activity activity, long delayMillis) {
		// Posted on the main looper, so it can be called from any thread. The focused view is
		// looked up when the delay ends, not when the call is made.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				View focus = activity.getCurrentFocus();
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (focus != null && imm != null) {
					imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				}
			}
		}, delayMillis);
	}

	/** 开始录音前: 收起软键盘并振动提示 */
	public static void prepareRecordingFocus(Activity activity, long delayMillis) {
		// The keyboard hide is posted with no delay, and delayMillis is passed on as the vibration
		// length.
		hideKeyboardDelayed(activity, 0);
		vibrate(activity, delayMillis);
	}

	/** 振动 (录音开始提示) */
	public static void vibrate(Activity activity, long millis) {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// A zero or negative length skips vibration.
		if (vibrator != null && millis > 0) {
			vibrator.vibrate(millis);
		}
	}

	// ------------------------------------------------------------------ 会话与通知

	/** 进入某会话/消息类型: 清除它的状态栏通知 (通知 id 为会话 id) */
	public static void changeSessionId(Context context, int sessionId) {
		// Notification ids are session ids, so cancelling by id clears that session's
		// notification.
		cancelNotification(context, sessionId);
	}

	public static void saveCurrentSession(Context context, int sessionId) {
		changeSessionId(context, sessionId);
	}

	public static void updateSessionTime(Activity activity, Object sessionId) {
		// The id may arrive as any object, so it is turned into text and parsed to an int before
		// cancelling.
		changeSessionId(activity, DateUtil2.parseInt(String.valueOf(sessionId)));
	}

	public static void recordType(Activity activity, String messageType) {
		changeSessionId(activity, DateUtil2.parseInt(messageType));
	}

	public static void clearNotification(Context context, Object key) {
		cancelNotification(context, DateUtil2.parseInt(String.valueOf(key)));
	}

	private static void cancelNotification(Context context, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(id);
		}
	}

	/** 未读数变化: 通知主界面页签与会话列表刷新 */
	public static void notifyUnreadChanged(Activity activity) {
		refreshUnreadCount(activity);
	}

	public static void notifyMessagesRead(Activity activity) {
		refreshUnreadCount(activity);
	}

	public static void refreshUnreadCount(Context context) {
		ChatTabNotifier.getInstance().sendChatNotification(context);
	}

	public static void refreshChatList(Context context) {
		refreshUnreadCount(context);
	}

	/** 每日推荐已读: 清除推荐通知并刷新未读数 */
	public static void markRecommendRead(Context context) {
		// The recommend message type doubles as its notification id.
		cancelNotification(context, TYPE_RECOMMEND);
		refreshUnreadCount(context);
	}

	/** 请推荐界面重新载入某类消息 */
	public static void reloadMessages(Activity activity, int messageType) {
		// The extras ask for page 0 of the given message type.
		Intent intent = new Intent(ACTION_CHAT_LIST);
		intent.putExtra("isRecommend", true);
		intent.putExtra("pageNum", 0);
		intent.putExtra("message_type", messageType);
		activity.sendBroadcast(intent);
	}

	// ------------------------------------------------------------------ 主界面页签

	/** 让主界面切换到页签 checkedId (0 表示不切换) */
	public static void setCheckedId(Context context, int checkedId) {
		// 0 means no tab change, and no broadcast is sent.
		if (checkedId == 0) {
			return;
		}
		Intent intent = new Intent(ACTION_TAB_TIP);
		intent.putExtra("checkedId", checkedId);
		context.sendBroadcast(intent);
	}

	public static void saveCheckedId(Activity activity, int checkedId) {
		setCheckedId(activity, checkedId);
	}

	public static void selectCheckedId(Context context, int checkedId) {
		setCheckedId(context, checkedId);
	}

	public static void saveCheckedTab(Context context, int checkedId) {
		setCheckedId(context, checkedId);
	}

	public static void recordChecked(Context context, int checkedId) {
		setCheckedId(context, checkedId);
	}

	// ------------------------------------------------------------------ 关联账号

	/**
	 * 登录时缓存的关联账号 (多个身份) JSON; 以手机号保存, 找不到时用登录名。没有时返回 ""。
	 */
	public static String getRelationAccountJson(Context context, String mobile, String registerName) {
		String json = "";
		if (!TextUtils.isEmpty(mobile)) {
			// Example: with mobile "m1", the key "relation_account_info" followed by "m1" is read
			// first. The registerName key is read only when that gives nothing.
			json = PrefUtil.getString(context, "relation_account_info" + mobile);
		}
		if (TextUtils.isEmpty(json) && !TextUtils.isEmpty(registerName)) {
			json = PrefUtil.getString(context, "relation_account_info" + registerName);
		}
		// Never returns null, so callers can parse the result without a null check.
		return json == null ? "" : json;
	}

	public static String loadAccountsJson(Context context, String mobile, String registerName) {
		return getRelationAccountJson(context, mobile, registerName);
	}

	public static String getRelationAccounts(Context context, String mobile, String registerName) {
		return getRelationAccountJson(context, mobile, registerName);
	}

	// ------------------------------------------------------------------ 内部

	private static ResDescription cachedResource(Context context) {
		Object cached = null;
		Context app = context.getApplicationContext();
		// The cache is only read when the application object is the app's own application class.
		// Otherwise, and whenever the cached value is not a ResDescription, the result is null.
		if (app instanceof UxinApplication) {
			cached = ((UxinApplication) app).getCache().get("resourses");
		}
		return cached instanceof ResDescription ? (ResDescription) cached : null;
	}

	static String mimeOf(String url) {
		String ext = extensionOf(url);
		// Without an extension there is no type, and the intent carries the URI alone.
		if (TextUtils.isEmpty(ext)) {
			return null;
		}
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (mime == null) {
			if (VIDEO.contains(ext)) {
				mime = "video/*";
			} else if (AUDIO.contains(ext)) {
				mime = "audio/*";
			} else if (IMAGE.contains(ext)) {
				mime = "image/*";
			}
		}
		return mime;
	}

	private static boolean viewWithType(Context context, Uri uri, String mime) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (mime != null) {
			intent.setDataAndType(uri, mime);
		} else {
			intent.setData(uri);
		}
		try {
			// An ActivityNotFoundException from start means no app handles this URI and type. It
			// is reported as false so that callers can fall back.
			start(context, intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	private static void start(Context context, Intent intent) {
		// Starting an activity from a non-activity context needs a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
