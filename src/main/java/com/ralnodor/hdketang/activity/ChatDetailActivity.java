/*
 * Runs a single chat screen for either one friend or one group. It pages stored messages from the
 * local database into a pull-to-refresh list, sends text, recorded voice and images, plays voice
 * messages, and offers a long-press menu to copy, delete, forward or resend. onCreate builds the
 * views through initViews before it creates messageDao and reads the current user, so listeners
 * wired there may only touch those once the user acts. Each send takes one path: buildMessage
 * makes a pending placeholder, sendMessage saves and shows it, and sendImageMessage posts it. The
 * reply then either replaces the placeholder through onResendSuccess or marks it failed with
 * send_state LEVEL_2. Voice recording is a chain of recordHandler messages on the UI thread, from
 * MSG_LOAD through MSG_TICK polling to MSG_STOP or MSG_MAX_DURATION.
 */
package com.ralnodor.hdketang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.adapter.MessageAdapter;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.upload.FileUploadApi;
import com.ralnodor.hdketang.constant.Level;
import com.ralnodor.hdketang.constant.Permissions;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.GroupDao;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.Action;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.AudioDurationUtil;
import com.ralnodor.hdketang.util.PictureUtil;
import com.ralnodor.hdketang.util.PopupMenuHelper;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DateUtils2;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.permission.RxPermissions;
import com.valrivel.common.utils.LogUtil;

import rx.functions.Action1;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class ChatDetailActivity extends BaseActivity implements OnRefreshListener<ListView> {
    /**
     * Request code for AtPersonActivity. onActivityResult handles it in the switch after the
     * if-chain for codes 1, 2 and 5, and that switch does not look at resultCode.
     */
    private static final int REQUEST_AT_PERSON = 17;
    /**
     * Passed to ActivityHelper.vibrate when a recording starts.
     */
    private static final long recordStartDelay = 300L;
    private static final long recordDelayMillis = 1000L;
    /**
     * Delay in milliseconds between ACTION_DOWN and MSG_LOAD, so recording starts half a second
     * after the press. A release within that time posts MSG_STOP, finishRecording removes the
     * pending MSG_LOAD, and with no audioFile the user gets the too-short toast.
     */
    private static final long startRecordDelay = 500;
    /**
     * Shared by the gesture listener's onScroll and onFling. Only a distanceY or velocityY of -150
     * or less, while reachedEnd is set, focuses the input and shows the keyboard; any other value
     * hides it.
     */
    protected static final float flingThreshold = -150.0f;
    /**
     * 180000 ms is three minutes. startRecording schedules MSG_MAX_DURATION this far ahead, and
     * that message ends the recording and sends it.
     */
    public static final long MAX_RECORD_DURATION = 180000;
    /**
     * 20 * 1024 * 1024 = 20971520 bytes. isImageWithinLimit rejects gallery files longer than
     * this, but camera shots are not checked against it.
     */
    public static final long MAX_IMAGE_SIZE = 1024 * 1024 * 20;
    private PullToRefreshListView messageListView;
    private EditText inputEdit;
    private Button sendButton;
    private Button voiceButton;
    private LinearLayout mediaLayout;
    /**
     * Sender id of every message built here. It is set in onCreate from UserDbUtil.getCurrentUser,
     * after initViews has run.
     */
    private String currentUserId;
    /**
     * Both ids come from the launching intent's extras. Some branches test groupId first
     * (markMessagesRead, the right button) and others test receiverId first (reloadMessages, the
     * profile click).
     */
    private String receiverId;
    private String groupId;

    private String receiverName;
    private String groupName;
    private FriendDao friendDao;
    private String selfName = "";
    Button extraButton;
    TextView subtitleView;
    TextView extraTextView;
    private MessageDao messageDao;
    private GroupDao groupDao;

    private ListView listView;

    /**
     * Backing list of chatAdapter, oldest message first. Older pages are inserted at index 0, and
     * sent or failed messages are added at the end.
     */
    private List<Message> messages = new ArrayList<Message>();

    /**
     * Created in onCreate; showMessageMenu refills menuActions each time before showing this menu.
     */
    private PopupMenuHelper<Action> actionMenu;
    private List<Action> menuActions = new ArrayList<Action>();

    /**
     * "1" for a friend chat and "2" for a group chat, set in initViews.
     */
    private String chatType;

    /**
     * Keys are picked person ids and values their names. openAtPersonPicker sends the keys back to
     * the picker as already selected.
     */
    private Map<String, String> atPersonMap = new HashMap<String, String>();// 当前消息中@的人

    /**
     * At most one player is held. prepareVoicePlayer replaces it, and releasePlayer stops and
     * releases it and sets it to null.
     */
    private MediaPlayer mediaPlayer = null;

    private ImageButton playingButton;// 正在播放声音的按钮动画
    private int playingIsCome;// 0播放id自己的 1播放id不是自己的

    private String thumbImageUrl;
    private String sourceImageUrl;

    private ImageButton voiceSwitchButton;
    private ImageButton keyboardButton;

    private ImageButton moreButton;

    /**
     * Read from the "photo_share_msg" extra. onMessagesLoaded sends its image URLs once, after the
     * first page loads, and then clears it.
     */
    private Message sharedPhotoMessage = null;

    /**
     * Copied into each built message. The send button sets 1, both image results set 2, and
     * finishRecording sets 3 once a recorder was stopped. initViews starts it at 1 and sets 2 when
     * a shared photo is passed in.
     */
    private int messageType;
    private String forwardIds;// 完成@功能时保存的当前选中的人的id
    private String forwardNames;
    private String lastAtName;// 保存上次@人的名字

    /**
     * saveDraft does nothing unless this is true.
     */
    protected boolean canSaveDraft;
    private String audioPath;
    private File compressedThumbFile;
    private File compressedImageFile;
    /**
     * Holds the latest temporary id. buildMessage and saveDraft both overwrite it.
     */
    private int tempMessageId;

    private File selectedImageFile;
    private File cameraOutputFile;
    private TextView voiceTipView;
    private Dialog recordingDialog;
    private ImageView recordLevelView;
    /**
     * Set by the scroll listener while the last row is visible during a drag or fling, and by
     * onMessagesLoaded when a page has fewer than ten rows. The gesture listener only opens the
     * keyboard while it is true.
     */
    protected boolean reachedEnd;
    private MediaRecorder recorder;
    /**
     * MSG_TICK fires every 100 ms while recording, so the level image refreshes about ten times a
     * second.
     */
    private static final long amplitudePollInterval = 100L;
    /**
     * Static holder for the last MediaRecorder.getMaxAmplitude reading, which updateRecordLevel
     * maps to an image.
     */
    private static double currentAmplitude = 0;
    /**
     * The what codes for recordHandler: start recording, poll the level, stop on release, and stop
     * at the time limit.
     */
    private final int MSG_LOAD = 0;
    private final int MSG_TICK = 1;
    private final int MSG_STOP = 2;
    private final int MSG_MAX_DURATION = 3;
    /**
     * Reset on each ACTION_DOWN and set true when the time limit sends a recording. On a normal
     * release finishRecording sends only while it is still false.
     */
    private boolean isCancelled = false;
    /**
     * Any child result with this code closes this activity, whatever the request code.
     */
    public static int RESULT_FINISH = -100;// 标志 关闭本Activity
    private File audioFile;
    private long voicePressTime;
    private long sendStartTime;//消息发送的开始时间

    /**
     * Only messages with an audio_path get a label. The path is prefixed with the backup address
     * before AudioDurationUtil measures it, and the result is stored in audio_length.
     */
    public void fillAudioLength(Message message) {
        if (!TextUtils.isEmpty(message.audio_path)) {
            message.audio_length = AudioDurationUtil.formatDurationLabel(this, AppConfig.getInstance().getBackupAddress() + message.audio_path);
        }
    }

    /**
     * Maps the last amplitude to one of 14 frames. The bands are contiguous from below 200 up to
     * 28000 and above, so each value hits exactly one branch. For example, 900 falls in [800,
     * 1600) and shows frame 04, and a negative or zero value shows frame 01.
     */
    void updateRecordLevel() {
        if (currentAmplitude < 200.0) {
            recordLevelView.setImageResource(R.drawable.record_animate_01);
        } else if (currentAmplitude >= 200.0 && currentAmplitude < 400.0) {
            recordLevelView.setImageResource(R.drawable.record_animate_02);
        } else if (currentAmplitude >= 400.0 && currentAmplitude < 800.0) {
            recordLevelView.setImageResource(R.drawable.record_animate_03);
        } else if (currentAmplitude >= 800.0 && currentAmplitude < 1600.0) {
            recordLevelView.setImageResource(R.drawable.record_animate_04);
        } else if (currentAmplitude >= 1600.0 && currentAmplitude < 3200.0) {
            recordLevelView.setImageResource(R.drawable.record_animate_05);
        } else if (currentAmplitude >= 3200.0 && currentAmplitude < 5000.0) {
            recordLevelView.setImageResource(R.drawable.record_animate_06);
        } else if (currentAmplitude >= 5000.0 && currentAmplitude < 7000.0) {
            recordLevelView.setImageResource(R.drawable.record_animate_07);
        } else if (currentAmplitude >= 7000.0 && currentAmplitude < 10000.0) {
            recordLevelView.setImageResource(R.drawable.record_animate_08);
        } else if (currentAmplitude >= 10000.0 && currentAmplitude < 14000.0) {
            recordLevelView.setImageResource(R.drawable.record_animate_09);
        } else if (currentAmplitude >= 14000.0 && currentAmplitude < 17000.0) {
            recordLevelView.setImageResource(R.drawable.record_animate_10);
        } else if (currentAmplitude >= 17000.0 && currentAmplitude < 20000.0) {
            recordLevelView.setImageResource(R.drawable.record_animate_11);
        } else if (currentAmplitude >= 20000.0 && currentAmplitude < 24000.0) {
            recordLevelView.setImageResource(R.drawable.record_animate_12);
        } else if (currentAmplitude >= 24000.0 && currentAmplitude < 28000.0) {
            recordLevelView.setImageResource(R.drawable.record_animate_13);
        } else if (currentAmplitude >= 28000.0) {
            recordLevelView.setImageResource(R.drawable.record_animate_14);
        }
    }

    /**
     * Success callback of sendImageMessage. message is the local placeholder and message2 is the
     * server's copy. The copy is marked outgoing, read and sent (LEVEL_1), then updateSentMessage
     * swaps the placeholder's database row for it. A NullPointerException shows its own text, and
     * any other exception shows a generic failure tip.
     */
    public void onResendSuccess(Message message, Message message2) {
        try {
            // The placeholder leaves the list here unless its send_state is LEVEL_2.
            if (message != null && !isSendFailed(message)) {
                if (messages != null)
                    messages.remove(message);
            }
            fillAudioLength(message2);
            message2.is_come = 0;
            message2.is_read = 1;
            message2.send_state = Level.LEVEL_1;
            updateSentMessage(message, message2);
            long endTime = System.currentTimeMillis();
            Logger.logInfo("消息发送结束:" + DateUtils2.formatTime(endTime) +
                    "[耗时：" + (endTime - sendStartTime) + "毫秒]");
        } catch (NullPointerException e) {
            showTip(e.getMessage());
        } catch (Exception e) {
            showTip("发送失败");
        }
    }

    /**
     * Success callback of resendMessage, which updates the same Message object in place rather
     * than adding a new one. It also writes LEVEL_1 into the database row and redraws the list.
     */
    public void onSendSuccess(Message message) {
        try {
            fillAudioLength(message);
            message.is_come = 0;
            message.is_read = 1;
            message.send_state = Level.LEVEL_1;
            // The message is saved again only when deleting the old row succeeds, so a row that
            // was not found is not inserted here.
            if (messageDao.deleteMessageById(this, DateUtil2.normalizeId(message.message_id))) {
                messageDao.saveMessage(this, message);
            }
            messageDao.updateSendState(this, message.message_id, Level.LEVEL_1 + "");
            chatAdapter.notifyDataSetChanged();
            long endTime = System.currentTimeMillis();
            Logger.logInfo("消息发送结束:" + DateUtils2.formatTime(endTime) +
                    "[耗时：" + (endTime - sendStartTime) + "毫秒]");
        } catch (NullPointerException e) {
            showTip(e.getMessage());
        } catch (Exception e) {
            showTip("发送失败");
        }
    }

    public void sendText(String text) {
        sendMessage(text, null, null, null);
    }

    public void sendAudio(String audioPath) {
        sendMessage(null, audioPath, null, null);
    }

    public void sendImage(String thumbImageUrl, String sourceImageUrl) {
        sendMessage(null, null, thumbImageUrl, sourceImageUrl);
    }

    /**
     * Every kind of new message goes through here. Because the placeholder is saved before it is
     * shown or posted, a failed save leaves the list untouched and sends nothing.
     */
    public void sendMessage(String text, String audioPath, String thumbImageUrl, String sourceImageUrl) {
        sendStartTime = System.currentTimeMillis();
        Logger.logInfo("开始创建消息:" + DateUtils2.formatTime(sendStartTime));
        final Message message = buildMessage(text, audioPath, thumbImageUrl, sourceImageUrl);
        if (messageDao.saveMessage(this, message)) {
            appendMessage(message);
            sendImageMessage(message);
        } else {
            showTip("消息存储失败");
            return;
        }
    }

    public void updateSentMessage(Message placeholder, Message message) {
        if (message != null) {
            // Removes the placeholder row that sendMessage saved, then stores and shows the
            // server's copy.
            if (placeholder != null)
                messageDao.deleteMessageById(this, placeholder.message_id);
            messageDao.saveMessage(this, message);
            // appendMessage skips a message the list already contains per Message.equals, and
            // clears the input box either way.
            appendMessage(message);
        }
    }

    /**
     * Builds a pending (LEVEL_0) outgoing message that is already marked read. Only non-empty
     * text, audio path and image URLs are copied in, and image URLs only when both are present.
     */
    private Message buildMessage(String text, String audioPath, String thumbImageUrl, String sourceImageUrl) {
        final Message message = new Message();
        message.sender_id = currentUserId;
        // A non-empty groupId wins: the receiver is the group with receiver_type 2, otherwise the
        // friend with receiver_type 1.
        message.receiver_id = TextUtils.isEmpty(groupId) ? receiverId : groupId;
        message.receiver_type = TextUtils.isEmpty(groupId) ? 1 : 2;
        message.message_type = messageType;
        message.group_id = groupId;
        message.is_come = 0;
        message.send_state = Level.LEVEL_0;
        message.is_read = 1;
        if (!TextUtils.isEmpty(text))
            message.content = text;
        if (!TextUtils.isEmpty(audioPath)) {
            message.audio_path = audioPath;
            // Remembered in the activity as the path of the latest recording sent.
            this.audioPath = audioPath;
        }
        if (!TextUtils.isEmpty(thumbImageUrl) && !TextUtils.isEmpty(sourceImageUrl)) {
            message.thumb_image_url = thumbImageUrl;
            message.source_image_url = sourceImageUrl;
            this.thumbImageUrl = thumbImageUrl;
            this.sourceImageUrl = sourceImageUrl;
        }
        // The id is the negated clock cut to its low 32 bits, so messages built a millisecond
        // apart get different ids, but the sign is not fixed. A clock of 4294967297 (2^32 + 1)
        // gives -1, while 6442450949 (2^32 + 2^31 + 5) gives 2147483643. saveDraft overwrites this
        // field too.
        tempMessageId = (int) -System.currentTimeMillis();
        // The timestamp pattern carries no zone, so it is the device's local time.
        message.created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(Long.valueOf(System.currentTimeMillis()));
        message.message_id = DateUtil2.asString(tempMessageId);
        return message;
    }

    /**
     * In the background it writes a compressed copy and a thumbnail of the picked image and
     * returns both paths. On the UI thread it sends them as an image message. Any exception while
     * resizing yields null, which ends in a failure tip instead of a send.
     */
    private class ResizeImageTask extends FixedAsyncTask<File, Void, String[]> {

        protected String[] resizeImage(File... params) {
            Logger.logInfo("开始图片重采样:" + DateUtils2.formatTime(System.currentTimeMillis()));
            String dst[] = null;
            try {
                File srcFile = params[0];
                compressedImageFile = PictureUtil.compressOriginalImage(srcFile
                        .getAbsolutePath());
                compressedThumbFile = PictureUtil.createHashedThumbnail(srcFile.getAbsolutePath());
                // Index 0 is the thumbnail and index 1 the full image, the same order that
                // sendImage takes.
                dst = new String[]{compressedThumbFile.getAbsolutePath(),
                        compressedImageFile.getAbsolutePath()};
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("图片重采样失败");
            }
            return dst;
        }

        @Override
        protected String[] doInBackground(File... params) {
            return resizeImage(params);
        }

        /**
         * A null result, a result of the wrong length, or an empty path shows the failure tip and
         * sends nothing.
         */
        protected void onResized(String[] result) {
            super.onPostExecute(result);
            Logger.logInfo("完成图片重采样:" + DateUtils2.formatTime(System.currentTimeMillis()));
            if (result != null && result.length == 2) {
                if (TextUtils.isEmpty(result[0]) || TextUtils.isEmpty(result[1])) {
                    showTip("图片重采样失败");
                } else
                    sendImage(result[0], result[1]);
            } else {
                showTip("图片重采样失败");
                return;
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            onResized(result);
        }
    }

    /**
     * Runs on every edit of the input. The whole inserted text must be exactly a half-width or
     * full-width "@" to open the picker, so pasting "a@" does not open it. The source is returned
     * unchanged, so the filter never alters the text.
     */
    private class AtInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source.toString().equalsIgnoreCase("@")
                    || source.toString().equalsIgnoreCase("＠")) {
                openAtPersonPicker();
            }
            return source;
        }

    }

    /**
     * An id counts as a group only when DateUtil2.parseInt gives a positive value; "0" gives
     * false, for example.
     */
    private boolean isGroupId(String id) {
        int i = DateUtil2.parseInt(id);
        if (i > 0)
            return true;
        else
            return false;
    }

    /**
     * Reads the chat target from the intent and wires the title bar, the input bar and the media
     * panel. Several listeners use views assigned later in this method, which works because they
     * only run on user input. Any exception here finishes the activity.
     */
    private void initViews() {
        try {
            final ImageButton leftButton = (ImageButton) findViewById(R.id.image_btn_left);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    finish();
                }
            });
            initMessageList();
            if (getIntent().getExtras() != null) {
                receiverId = getIntent().getExtras().getString("receiver_id");
                groupId = getIntent().getExtras().getString("group_id");
                int checkedId = getIntent().getExtras().getInt("checkedId");
                ActivityHelper.saveCheckedTab(getContext(), checkedId);
                messageType = 1;
                //保存当前进入的聊天窗口的id
                String sessionId = "";
                if (!TextUtils.isEmpty(groupId))
                    sessionId = messageType + groupId;//将当前打开的群聊保存为sessionId
                else
                    sessionId = messageType + receiverId;
                ActivityHelper.saveCurrentSession(this, DateUtil2.parseInt(sessionId));
                UserDbUtil.updateSessionId(this, sessionId);
                sharedPhotoMessage = (Message) getIntent().getExtras().get("photo_share_msg");
                // Having the "photo_share_msg" key at all switches the type to image, even if its
                // value is null.
                if (getIntent().getExtras().containsKey("photo_share_msg"))
                    messageType = 2;

                if (isGroupId(groupId)) {
                    groupName = groupDao.getGroupName(this, groupId);
                }
                // When the friend's type equals the default role, receiverId stays as given;
                // otherwise it is replaced by the friend's user id. If groupId is also set, the
                // group block below runs next and its name overwrites the title.
                if (!TextUtils.isEmpty(receiverId)) {
                    Friend friend = friendDao.getFriendById(this, receiverId);
                    chatType = "1";
                    if (friend.getType().equals(AppConfig.getInstance().getDefaultRole())) {
                        receiverName = friend.getRealName();
                    } else {
                        receiverId = friend.getUserId();
                        receiverName = friend.getRealName();
                    }
                    ((TextView) findViewById(R.id.title)).setText(receiverName);
                }
                if (!TextUtils.isEmpty(groupId)) {
                    chatType = "2";
                    ((TextView) findViewById(R.id.title)).setText(groupName);
                }
            }
            ImageButton rightButton = (ImageButton) findViewById(R.id.image_btn_right);
            // Only a group chat makes the right button visible here; a friend chat only changes
            // its background.
            if (groupId != null) {
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setBackgroundResource(R.drawable.selecter_qunzu);
            } else {
                if (receiverId != null) {
                    rightButton.setBackgroundResource(R.drawable.ico_info_person);
                }
            }
            Logger.logInfo("receiver_id=" + receiverId + ";receiver_name=" + receiverName);
            Logger.logInfo("groupId=" + groupId + ";groupName=" + groupName);
            voiceSwitchButton = (ImageButton) this.findViewById(R.id.btn_voice);
            // Switches the bar to voice mode: it hides the text box, the send button and the media
            // panel, and shows the hold-to-talk button and the more button.
            voiceSwitchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    mediaLayout.setVisibility(View.GONE);
                    voiceSwitchButton.setVisibility(View.GONE);
                    keyboardButton.setVisibility(View.VISIBLE);
                    inputEdit.setVisibility(View.GONE);
                    voiceButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                    moreButton.setVisibility(View.VISIBLE);
                }
            });
            voiceButton = (Button) this.findViewById(R.id.img_btn_voice);
            // Recording is driven by touch. Each event first checks the audio permissions; without
            // them a press requests them instead of recording, and with them the event goes to
            // handleAction.
            voiceButton.setOnTouchListener(new OnTouchListener() {

                private float downY;
                private boolean cancelSend;
                private boolean permissionGranted = false;
                private long pressStartTime;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return handleTouch(event);
                }

                private boolean handleTouch(MotionEvent event) {
                    // permissionGranted is reset on every event and only set by the permission
                    // callback, so the value returned is true only if that callback has already
                    // run.
                    permissionGranted = false;
                    RxPermissions instance = RxPermissions.getInstance(getContext());
                    //检查权限是否已经存在
                    boolean isHasPermission = true;
                    for (String per : Permissions.AUDIO_RECORD_PERMISSIONS) {
                        if (!instance.hasPermission_(per)) {
                            isHasPermission = false;
                        }
                    }
                    //判断"按下"事件，在权限未开启情况下
                    if (!isHasPermission && event.getAction() == MotionEvent.ACTION_DOWN) {
                        // A press within 800 ms of the last permission request counts as a
                        // repeated tap and is ignored. pressStartTime starts at 0, so the first
                        // press always asks for permission.
                        if (isClick()) {
                            return permissionGranted;
                        } else {
                            pressStartTime = System.currentTimeMillis();
                            //请求权限
                            requestPermissions();
                        }
                    } else {
                        handleAction(event);
                    }
                    return permissionGranted;
                }

                // The permission result is stored in permissionGranted, and a denial shows a
                // toast. This press never records, because handleAction is not called for it.
                private void requestPermissions() {
                    RxPermissions.getInstance(getContext()).request(Permissions.AUDIO_RECORD_PERMISSIONS)
                            .subscribe(new Action1() {
                                public void onResult(Boolean aBoolean) {
                                    if (aBoolean == true) {
                                        LogUtil.d("所有权限允许");
                                    } else {
                                        LogUtil.e("部分权限拒绝");
                                        showToast(R.string.permission_record_refuse_for_send);
                                    }
                                    permissionGranted = aBoolean;
                                }

                                @Override
                                public void call(Object o) {
                                    onResult((Boolean) o);
                                }
                            });
                }

                // DOWN resets the cancel flags, restyles the button and schedules MSG_LOAD. MOVE
                // marks the recording for cancelling once the finger is 60 px or more above where
                // it went down; for example, a press at y=400 moved to y=330 gives -70. UP posts
                // MSG_STOP carrying that flag.
                private boolean handleAction(MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            cancelSend = false;
                            isCancelled = false;
                            downY = event.getY();
                            voiceButton.setBackgroundResource(R.drawable.btn_speak_pressed);
                            voiceButton.setText(R.string.release_to_cancle);
                            voiceButton.setTextColor(getContext().getResources().getColor(R.color.white));
                            voicePressTime = System.currentTimeMillis();
                            recordHandler.sendEmptyMessageDelayed(MSG_LOAD, startRecordDelay);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float delYDistance = event.getY() - downY;
                            // Until the first recording dialog has created voiceTipView, MOVE
                            // events change nothing, so cancelSend keeps its DOWN value.
                            if (delYDistance <= -60 && voiceTipView != null) {
                                voiceTipView.setTextColor(getContext().getResources().getColor(
                                        R.color.red));
                                voiceTipView.setText("松开手指，取消发送");
                                cancelSend = true;
                            } else if (voiceTipView != null) {
                                voiceTipView.setTextColor(getContext().getResources().getColor(
                                        R.color.white));
                                voiceTipView.setText("手指上滑，取消发送");
                                cancelSend = false;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // The flag travels as a boxed Boolean in msg.obj, which recordHandler
                            // unboxes.
                            recordHandler.obtainMessage(MSG_STOP, cancelSend).sendToTarget();
                            break;
                    }
                    return false;
                }

                public boolean isClick() {
                    long touchEventTime = System.currentTimeMillis() - pressStartTime;
                    if (0 < touchEventTime && touchEventTime < 800L) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            inputEdit = (EditText) this.findViewById(R.id.et_msg);
            // Tapping the text box closes the media panel.
            inputEdit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaLayout.setVisibility(View.GONE);
                }
            });
            // Shows the send button while there is text and the more button while the box is
            // empty, and limits the input to 500 characters.
            inputEdit.addTextChangedListener(new TextWatcher() {
                private static final int MAX_INPUT_LENGTH = 500;
                private CharSequence lastText;

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    if (TextUtils.isEmpty(s)) {
                        moreButton.setVisibility(View.VISIBLE);
                        sendButton.setVisibility(View.GONE);
                    } else {
                        moreButton.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                        mediaLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                    lastText = s;
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // When lastText holds more than 500 characters, the characters from index 500
                    // up to lastText's length are deleted from s; a length of 503, for example,
                    // removes indexes 500 to 502.
                    if (lastText.length() > MAX_INPUT_LENGTH) {
                        showTip("最多输入" + MAX_INPUT_LENGTH + "个字");
                        s.delete(MAX_INPUT_LENGTH, lastText.length());
                        return;
                    }
                }
            });

            // setFilters replaces any filter array the layout gave this EditText, so only the "@"
            // filter is active.
            inputEdit.setFilters(new InputFilter[]{
                    new AtInputFilter()
            });

            sendButton = (Button) this.findViewById(R.id.btn_send);
            sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only text that is non-empty after trimming is sent, and the trimmed form is
                    // what goes out. messageType is set to 1 first because buildMessage copies it.
                    if (!(DateUtil2.asString(inputEdit.getText()).trim()).equals("")) {
                        messageType = 1;
                        sendText(inputEdit.getText().toString().trim());
                    } else {
                        Toast.makeText(ChatDetailActivity.this, "消息不能为空",
                                Toast.LENGTH_SHORT).show();

                    }
                }
            });
            findViewById(R.id.image_btn_right).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // receiverId is tested first, so a chat with both ids opens the friend
                    // profile. Group info uses request code 5, whose result can rename the title.
                    if (receiverId != null) {
                        Intent intent = new Intent(ChatDetailActivity.this,
                                FriendProfileChatInfoActivity.class);
                        intent.putExtra("person_id", receiverId);
                        intent.putExtra("person_name", receiverName);
                        startActivity(intent);
                    } else if (groupId != null) {
                        Intent intent = new Intent(ChatDetailActivity.this,
                                GroupProfileChatInfoActivity.class);
                        intent.putExtra("group_id",groupId);
                        intent.putExtra("group_name",groupName);
                        startActivityForResult(intent, 5);
                    }

                }
            });
            keyboardButton = (ImageButton) this
                    .findViewById(R.id.btn_keyboard);
            // Back to text mode. Whether send or more shows depends on whether the box already has
            // text, then the box takes focus and the keyboard opens.
            keyboardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyboardButton.setVisibility(View.GONE);
                    voiceSwitchButton.setVisibility(View.VISIBLE);
                    voiceButton.setVisibility(View.GONE);
                    inputEdit.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(inputEdit.getText().toString())) {
                        moreButton.setVisibility(View.VISIBLE);
                        sendButton.setVisibility(View.GONE);
                    } else {
                        sendButton.setVisibility(View.VISIBLE);
                        moreButton.setVisibility(View.GONE);
                    }
                    mediaLayout.setVisibility(View.GONE);
                    inputEdit.requestFocus();
                    showKeyboard(inputEdit);
                }
            });

            mediaLayout = (LinearLayout) this.findViewById(R.id.ll_media);
            // A missing panel is only logged. The listeners that use mediaLayout would then fail
            // when they run.
            if (mediaLayout == null) {
                Logger.logError("ll_media is null");
            }

            moreButton = (ImageButton) this.findViewById(R.id.btn_more);
            // Hides the keyboard and toggles the media panel between visible and gone.
            moreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    if (mediaLayout.getVisibility() == View.VISIBLE) {
                        mediaLayout.setVisibility(View.GONE);
                    } else {
                        mediaLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            // The camera icon and its row both lead to openCamera, and the photo icon and its row
            // both lead to openGallery.
            findViewById(R.id.camera).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCamera();
                }
            });
            findViewById(R.id.rl_camera).setOnClickListener(new OnClickListener () {
                @Override
                public void onClick(View v) {
                    openCamera();
                }
            });
            findViewById(R.id.photo).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGallery();
                }
            });
            findViewById(R.id.rl_photo).setOnClickListener(new OnClickListener () {
                @Override
                public void onClick(View v) {
                    openGallery();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }
    }

    /**
     * 检查文件读写权限
     */
    private void openGallery() {
        // The gallery is opened only when every storage permission is granted; otherwise a toast
        // explains why.
        RxPermissions.getInstance(getContext()).request(Permissions.READ_STORAGE_PERMISSIONS)
                .subscribe(new Action1() {
                    public void onResult(Boolean aBoolean) {
                        if (aBoolean == true) {
                            LogUtil.d("所有权限允许");
                            pickFromGallery();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToast(R.string.permission_store_refuse_for_send);
                        }
                    }

                    @Override
                    public void call(Object o) {
                        onResult((Boolean) o);
                    }
                });
    }

    /**
     * 检查摄像头权限
     */
    private void openCamera() {
        // The camera is opened only when every camera permission is granted; otherwise a toast
        // explains why.
        RxPermissions.getInstance(getContext()).request(Permissions.CAMERA_PERMISSIONS)
                .subscribe(new Action1() {
                    public void onResult(Boolean aBoolean) {
                        if (aBoolean == true) {
                            LogUtil.d("所有权限允许");
                            takePhoto();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToast(R.string.permission_camara_refuse_for_send);
                        }
                    }

                    @Override
                    public void call(Object o) {
                        onResult((Boolean) o);
                    }
                });
    }

    private void pickFromGallery() {
        // Request code 2. onActivityResult turns the returned content Uri into a file path.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 2);
        findViewById(R.id.ll_media).setVisibility(View.GONE);
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is named after the current time in milliseconds and passed as EXTRA_OUTPUT.
        // Request code 1 then only checks that this file ended up non-empty.
        cameraOutputFile = FileUtils.getOrCreateExternalFile("/unxin/images/origina/", System.currentTimeMillis() + ".jpg");
        Uri originalUri = Uri.fromFile(cameraOutputFile);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
        startActivityForResult(intent, 1);
        findViewById(R.id.ll_media).setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    void showRecordingDialog() {
        // A new dialog is made for each recording. Its tip text and level image are stored in
        // fields so the MOVE handling and the MSG_TICK handling can update them.
        recordingDialog = new Dialog(this, R.style.DialogStyle);
        recordingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        recordingDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View view = View.inflate(getContext(), R.layout.my_dialog, null);
        voiceTipView = ((TextView) view.findViewById(R.id.voicetip));
        recordingDialog.setContentView(view);
        recordingDialog.setCanceledOnTouchOutside(false);
        recordLevelView = (ImageView) recordingDialog.findViewById(R.id.dialog_img);
        recordingDialog.show();
    }

    /**
     * 开始录音，使用录音api
     */
    private void startRecording() {
        // Any playing voice is stopped first, and nothing records unless external storage is
        // mounted. The AMR-NB source, format and encoder are set before prepare and start, as
        // MediaRecorder requires. On an IOException the recorder is released and the dialog is
        // never shown.
        try {
            releasePlayer();
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                showToast(R.string.no_sdcard);
                return;
            }
            ActivityHelper.vibrate((Activity) getContext(), recordStartDelay);
            audioFile = FileUtils.getOrCreateExternalFile("/unxin/audio/",
                    System.currentTimeMillis() + ".amr");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            showToast(R.string.record_begin);
            // MSG_TICK is scheduled only after showRecordingDialog, so recordLevelView exists by
            // the time sampleAmplitude runs.
            recordHandler.sendEmptyMessageDelayed(MSG_MAX_DURATION, MAX_RECORD_DURATION);
            showRecordingDialog();
            recordHandler.sendEmptyMessageDelayed(MSG_TICK, amplitudePollInterval);
        } catch (IOException e) {
            e.printStackTrace();
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Built in a field initializer on the thread that creates the activity, so its messages run in
     * order on the main looper. All recording state changes happen here.
     */
    private Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_LOAD:
                    startRecording();
                    break;
                case MSG_TICK:
                    sampleAmplitude();
                    break;
                case MSG_STOP:
                    finishRecording(((Boolean) msg.obj).booleanValue(), false);
                    break;
                case MSG_MAX_DURATION:
                    //录音时间最大
                    showTip("最大录音时间到");
                    finishRecording(false, true);
                    break;
            }
        }

        /**
         * 完成录音
         *
         * @param cancelSend
         * @param isMaxTime
         */
        private void finishRecording(boolean cancelSend, boolean isMaxTime) {
            // Removing all four codes stops the tick loop and the time limit, and drops a MSG_LOAD
            // that has not fired yet. If a recorder is running it is stopped and always released.
            try {
                recordHandler.removeMessages(MSG_LOAD);
                recordHandler.removeMessages(MSG_TICK);
                recordHandler.removeMessages(MSG_STOP);
                recordHandler.removeMessages(MSG_MAX_DURATION);
                voiceButton.setBackgroundResource(R.drawable.bg_chatbottom_input);
                voiceButton.setText(R.string.press_to_talk);
                voiceButton.setTextColor(getContext().getResources().getColor(R.color.press_to_talk));
                if (recorder != null) {
                    recordingDialog.dismiss();
                    try {
                        recorder.stop();
                    } finally {
                        recorder.release();
                        recorder = null;
                    }
                    messageType = 3;
                }
                // A cancelled recording returns here; the finally block still clears audioFile.
                if (cancelSend)
                    return;
                // No audioFile means recording never started, for example after a release within
                // 500 ms.
                if (audioFile == null) {
                    showToast(R.string.record_time_too_short);
                    return;
                }
                // A duration of 0 is reported as blocked recording permission, and anything under
                // 1000 ms as too short; 700 ms gives the too-short toast.
                int time = AudioDurationUtil.getAudioDuration(getContext(), audioFile.getAbsolutePath());
                boolean isTooShort = time < 1000;
                if (time == 0) {
                    showToast(R.string.record_permission_prohibit);
                } else if (isTooShort) {
                    showToast(R.string.record_time_too_short);
                } else {
                    if (isMaxTime) {
                        isCancelled = true;
                        sendAudio(audioFile.getAbsolutePath());
                    } else {
                        if (!cancelSend && !isCancelled) {
                            isCancelled = false;
                            //发送录音
                            sendAudio(audioFile.getAbsolutePath());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If no external space is left the failure is reported as a full disk, otherwise
                // as a general recording failure.
                if (FileUtils.getAvailableExternalSize() <= 0L) {
                    showToast(R.string.noFreeDiskSpace);
                } else {
                    showToast(R.string.record_failure);
                }
            } finally {
                // Cleared on every path, so a later stop with no new recording cannot send the
                // same file again.
                audioFile = null;
            }
        }

        /**
         * 采样录音音量大小
         */
        private void sampleAmplitude() {
            // Reschedules itself every 100 ms. The loop ends only when finishRecording removes
            // MSG_TICK, which happens before recorder is set to null, so a tick never runs without
            // a recorder.
            currentAmplitude = recorder.getMaxAmplitude();
            updateRecordLevel();
            recordHandler.sendEmptyMessageDelayed(MSG_TICK, amplitudePollInterval);
        }
    };

    final MediaRecorder unusedRecorder = new MediaRecorder();

    private void stopPlayer() {
        // Unlike releasePlayer, this stops playback but keeps the player object and the button
        // animation.
        if (mediaPlayer != null)
            mediaPlayer.stop();
    }

    /**
     * The animation is always stopped, and any player is stopped if it is playing and then
     * released.
     */
    private void releasePlayer() {
        // Resets the icon of the button remembered from the last playVoice call.
        stopVoiceAnimation(playingButton, playingIsCome);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            Logger.logInfo("stop play...");
        }
    }

    private void initMessageList() {
        // Pulling from the top loads the next older page through onRefresh.
        // TRANSCRIPT_MODE_ALWAYS_SCROLL keeps the list at the bottom as rows are added.
        messageListView = (PullToRefreshListView) this.findViewById(R.id.msg_list);
        messageListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
        messageListView.setOnRefreshListener(this);
        listView = messageListView.getRefreshableView();
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        OnScrollListener onScrollListener2 = new OnScrollListener() {
            private int firstVisibleItem;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                Logger.logDebug("onScroll firstVisibleItem =" + firstVisibleItem
                        + " visibleItemCount=" + visibleItemCount
                        + " totalItemCount=" + totalItemCount);
                // While a refresh is running the transcript mode is disabled, so the older page
                // inserted at the top does not jump the list to the bottom.
                if (messageListView.isRefreshing()) {
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                } else {
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
                this.firstVisibleItem = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Logger.logDebug("onScrollStateChanged scrollState ="
                        + scrollState);

                // With 25 rows, a drag or fling with row 24 as the last visible one sets
                // reachedEnd; going idle clears it.
                if (scrollState == OnScrollListener.SCROLL_STATE_FLING
                        || scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                        reachedEnd = true;
                    }
                } else {
                    reachedEnd = false;
                }
            }
        };

        // Both false flags keep ImageLoader loading during scroll and fling; scroll events are
        // still forwarded to the listener above.
        OnScrollListener onScrollListener = new PauseOnScrollListener(
                ImageLoader.getInstance(), false, false, onScrollListener2);

        GestureDetector detector = new GestureDetector(getContext(),
                new OnGestureListener() {
                    float lastX;
                    float lastY;

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float distanceX, float distanceY) {
                        mediaLayout.setVisibility(View.GONE);
                        if (distanceY <= flingThreshold && reachedEnd) {
                            inputEdit.requestFocus();
                            showKeyboard(inputEdit);
                        } else {
                            hideKeyboard();
                        }

                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velocityX, float velocityY) {
                        mediaLayout.setVisibility(View.GONE);
                        if (velocityY <= flingThreshold && reachedEnd) {
                            inputEdit.requestFocus();
                            showKeyboard(inputEdit);
                        } else {
                            hideKeyboard();
                        }
                        return false;
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }
                });

        listView.setOnScrollListener(onScrollListener);
        // Any touch on the list closes the media panel and the keyboard. Returning false leaves
        // scrolling and clicks to the list.
        listView.setOnTouchListener(new OnTouchListener() {
            float lastX;
            float lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mediaLayout.setVisibility(View.GONE);
                hideKeyboard();
                return false;
            }
        });

        // The adapter is given the messages list, and code here calls notifyDataSetChanged after
        // changing that list.
        chatAdapter = new MessageAdapter(this, messages, adapterListener,
                friendDao);
        listView.setAdapter(chatAdapter);
    }

    private void showKeyboard(View edit) {
        try {
            // Shows the soft keyboard for inputEdit whatever view is passed; errors are only
            // printed.
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(inputEdit, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void hideKeyboard() {
        try {
            // Uses inputEdit's window token, so it does nothing useful before inputEdit exists;
            // any exception is swallowed.
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(inputEdit.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {

        }
    }

    private void loadDraft() {
        // A non-empty draft replaces whatever the box holds, which also triggers the TextWatcher
        // and the "@" filter.
        String lastSaveCotent = messageDao.getPendingContent(getContext(), receiverId,
                groupId);
        if (!TextUtils.isEmpty(lastSaveCotent))
            inputEdit.setText(lastSaveCotent);
    }

    protected void reloadMessages() {
        // Loads one more page for the friend, or else the group, then reloads the draft. Because
        // pull-to-refresh also calls this, a stored draft overwrites the box on each pull.
        if (!TextUtils.isEmpty(receiverId))
            new LoadMessagesTask(receiverId, "1").execute();
        else if (!TextUtils.isEmpty(groupId))
            new LoadMessagesTask(groupId, "2").execute();
        loadDraft();
    }

    private ProgressDialog progressDialog;
    private MessageAdapter chatAdapter;

    protected ProgressDialog getProgressDialog() {
        // Created lazily and shown on every call. dismissProgress relies on this having run at
        // least once.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.waiting));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
        }
        progressDialog.show();
        return progressDialog;
    }

    protected void dismissProgress() {
        progressDialog.dismiss();
    }

    private void onMessagesLoaded(List<Message> data) {
        try {
            // An empty or null page only ends the refresh. Otherwise the page is put in front, and
            // setSelection(data.size()) keeps the old top row in view: ten new rows select index
            // 10, the first row already shown.
            messageListView.onRefreshComplete();
            if (data == null || data.size() == 0) {
                //没有数据
            } else {
                messages.addAll(0, data);
                chatAdapter.notifyDataSetChanged();
                // 刷新过后保持原来的位置
                listView.setSelection(data.size());
            }
            // A page of fewer than ten rows is taken as the last one.
            if (data == null || data.size() < 10) {//判断当前刷新的是否是最后一页
                reachedEnd = true;
            }
            // The shared photo is sent after the first page so it lands after the history, and it
            // is cleared so later pages do not send it again.
            if (sharedPhotoMessage != null) {
                String thumbImagePath = sharedPhotoMessage.thumb_image_url;
                String sourceImagePath = sharedPhotoMessage.source_image_url;
                sendImage(thumbImagePath, sourceImagePath);
                sharedPhotoMessage = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each run marks the thread read, then asks for ten messages starting at the current list
     * size, so repeated runs walk further back. The page is reversed before returning. If the
     * query throws, null is returned and onMessagesLoaded treats it as an empty last page.
     */
    protected class LoadMessagesTask extends FixedAsyncTask<String, Void, List<Message>> {
        private String targetId;
        private String targetType;

        public LoadMessagesTask(String targetId, String targetType) {
            this.targetId = targetId;
            this.targetType = targetType;
        }

        protected List<Message> loadInBackground(String... params) {
            markMessagesRead();
            List<Message> temp = null;
            try {
                temp = messageDao.queryConversation(ChatDetailActivity.this,
                        targetId, targetType, messages.size(),
                        10);
                Collections.reverse(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return temp;
        }

        protected void onLoadFinished(List<Message> result) {
            onMessagesLoaded(result);
        }

        @Override
        protected List<Message> doInBackground(String... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(List<Message> result) {
            onLoadFinished(result);
        }
    }

    private boolean isImageWithinLimit(File file) {
        // Null, missing and over-size files fail; a file of exactly 20971520 bytes passes.
        if (file == null || !file.exists() || file.length() > MAX_IMAGE_SIZE)
            return false;
        else
            return true;
    }

    /**
     * 点击开始播放声音
     *
     * @param message
     * @param voiceButton
     * @param remindPoint
     */
    private void playVoice(final Message message, final ImageButton voiceButton,
                           final ImageView remindPoint) {
        // Paths starting with "/cache" are prefixed with the backup address; any other path is
        // played as given. The previous player and icon are released first, and playingButton is
        // updated last, so the next releasePlayer resets this button. On an exception this
        // button's animation is stopped.
        try {
            final String audioAddress = message.audio_path;
            if (!TextUtils.isEmpty(audioAddress)) {
                stopVoiceAnimation(playingButton, playingIsCome);
                System.out.println("play voiceButton:" + voiceButton);
                if (remindPoint != null) {
                    remindPoint.setVisibility(View.GONE);
                }
                String url = audioAddress;
                if (audioAddress.startsWith("/cache")) {
                    url = AppConfig.getInstance().getBackupAddress() + audioAddress;
                }

                final String playUrl = url;
                // Set up on the UI thread like every other use of the player; prepareAsync does
                // not block, and playback starts once the player is prepared.
                releasePlayer();
                prepareVoicePlayer(voiceButton, message.is_come);
                startVoiceAnimation(voiceButton, message.is_come);
                Logger.logInfo("url:" + playUrl);
                mediaPlayer.setDataSource(playUrl);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mediaPlayer.prepareAsync();
                playingButton = voiceButton;
                playingIsCome = message.is_come;
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopVoiceAnimation(voiceButton, message.is_come);
        }
    }

    private void prepareVoicePlayer(final ImageButton voiceButton, final int is_come) {
        // Error and completion both reset the given button's icon. Returning true from onError
        // tells MediaPlayer the error was handled, so the completion listener is not called for
        // it.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.logInfo("mferror");
                stopVoiceAnimation(voiceButton, is_come);
                return true;
            }
        });
        mediaPlayer
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        Logger.logInfo("mfok");
                        System.out.println("播放完成voiceButton：" + voiceButton);
                        stopVoiceAnimation(voiceButton, is_come);
                    }
                });
    }

    private void startVoiceAnimation(final ImageButton voiceButton, final int is_come) {
        // An is_come of 1 uses the left-side animation and anything else the right-side one. The
        // drawable is cast to AnimationDrawable and started on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DateUtil2.asString(is_come)
                        .equals("1")) {
                    voiceButton
                            .setImageResource(R.drawable.voice_play_bg_left);
                } else {
                    voiceButton
                            .setImageResource(R.drawable.voice_play_bg_right);
                }
                ((AnimationDrawable) voiceButton.getDrawable()).start();
            }
        });
    }

    private void stopVoiceAnimation(final ImageButton voiceButton,
                                    final int is_come) {
        // A null button is skipped. Incoming messages get the dark static icon and others the
        // white one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (voiceButton != null) {
                        voiceButton.clearAnimation();
                        if (DateUtil2.asString(is_come)
                                .equals("1")) {
                            voiceButton
                                    .setImageResource(R.drawable.sound_black3);
                        } else {
                            voiceButton
                                    .setImageResource(R.drawable.sound_white3);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (DateUtil2.asString(is_come).equals(
                            "1")) {
                        voiceButton.setImageResource(R.drawable.sound_black3);
                    } else {
                        voiceButton.setImageResource(R.drawable.sound_white3);
                    }
                }
            }
        });
    }

    private boolean isSendFailed(Message message) {
        // LEVEL_2 is the failed state that both send error listeners assign.
        return Level.LEVEL_2.equals(message.send_state);
    }

    private void appendMessage(Message message) {
        // The input box is cleared on every call, including the failure paths, even when the
        // message is already listed.
        inputEdit.setText("");
        if (messages != null && !messages.contains(message)) {
            messages.add(message);
            chatAdapter.notifyDataSetChanged();
        }
    }

    private void setAtSpans(String str) {
        // A trailing "@" is dropped. Each space-separated name then has its first occurrence in
        // the text drawn as a blue bitmap. For content "hi Ann @" and str "Ann", the text becomes
        // "hi Ann " with a span over 3 to 6. setTextKeepState keeps the cursor.
        String content = String.valueOf(inputEdit.getText());
        if (content.endsWith("@") || content.endsWith("＠"))
            content = content.substring(0, content.length() - 1);
        SpannableString spannable = new SpannableString(content);
        if (str != null) {
            String[] forward = str.split(" ");

            if (forward != null && forward.length > 0) {
                for (String name : forward) {
                    if (name == null || name.trim().length() <= 0)
                        continue;
                    Bitmap bitmap = createTextBitmap(name);
                    final Bitmap bt = bitmap;
                    if (content.indexOf(name) < 0
                            || (content.indexOf(name) + name.length()) > content
                            .length())
                        continue;
                    DynamicDrawableSpan span = new DynamicDrawableSpan(
                            DynamicDrawableSpan.ALIGN_BASELINE) {
                        @Override
                        public Drawable getDrawable() {
                            BitmapDrawable drawable = new BitmapDrawable(getResources(),
                                    bt);
                            drawable.setBounds(0, 0, bt.getWidth(), bt.getHeight());
                            return drawable;
                        }
                    };
                    spannable.setSpan(span, content.indexOf(name),
                            content.indexOf(name) + name.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        inputEdit.setTextKeepState(spannable);
    }

    private boolean deleteMessage(Message message) {
        // The database row is deleted first; only on success does the message leave the list. An
        // exception counts as failure. The transcript mode is disabled so removing a row does not
        // scroll the list to the bottom.
        boolean res = false;
        try {
            res = messageDao.deleteMessageById(this,
                    message.message_id);
        } catch (Exception e) {
        }
        if (res) {
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            messages.remove(message);
            chatAdapter.notifyDataSetChanged();
            Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
        }
        return res;
    }

    private void markMessagesRead() {
        try {
            // A group thread is marked with type "2" and a friend thread with "1". This runs from
            // LoadMessagesTask's background thread.
            if (groupId != null)
                messageDao.markThreadRead(this, groupId, "2");
            else
                messageDao.markThreadRead(this, receiverId, "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap createTextBitmap(String text) {
        // In Java a null text becomes "null" here. The bitmap is as wide as the measured text and
        // as tall as its bounds, with the baseline moved up by rect.bottom. An empty name would
        // give width 0, which Bitmap.createBitmap rejects; setAtSpans skips blank names.
        text += "";
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setAntiAlias(true);
        paint.setTextSize(30.0f);
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        Bitmap bitmap = Bitmap.createBitmap(
                (int) paint.measureText(text), rect.height(),
                Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, rect.left, rect.height() - rect.bottom, paint);
        return bitmap;
    }

    private OnItemClickListener menuItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The message comes from the tag set in showMessageMenu. Forwarding records "1" for
            // friend and "2" for group messages and opens GroupTreeActivity with message_type 9.
            // Deleting also asks the chat list to refresh.
            Message message = (Message) actionMenu.getTag();
            Action action = (Action) actionMenu.getAdapter().getItem(position);
            switch (action) {
                case RESEND:
                    resendMessage(message);
                    break;
                case FORWARD:
                    Bundle bundle = new Bundle();
                    if (TextUtils.isEmpty(message.group_id))
                        message.message_source = "1";
                    else
                        message.message_source = "2";
                    bundle.putSerializable("forward_msg", message);
                    bundle.putInt("message_type", 9);
                    openActivity(GroupTreeActivity.class, bundle);
                    break;
                case DELETE:
                    deleteMessage(message);
                    ActivityHelper.refreshChatList(getContext());
                    break;
                case COPY:
                    copyToClipboard(getMessageText(message));
                    break;
            }
            actionMenu.dismiss();
        }
    };

    @SuppressWarnings("deprecation")
    private void copyToClipboard(String content) {
        // Uses the deprecated text ClipboardManager, and the toast is shown before the text is
        // copied.
        Toast.makeText(getContext(), "复制成功", Toast.LENGTH_SHORT).show();
        ClipboardManager manager = (ClipboardManager) getContext()
                .getSystemService(CLIPBOARD_SERVICE);
        manager.setText(content);
    }

    private String getMessageText(Message message) {
        // A null message copies an empty string.
        return message != null ? message.parseContent() : "";
    }

    protected MessageAdapter.MessageActionListener adapterListener = new MessageAdapter.MessageActionListener() {
        @Override
        public void onAvatarClick(Message message) {
            Intent intent = new Intent(ChatDetailActivity.this, FriendProfileActivity.class);
            // The profile opens only when the message has a sender id.
            if (message == null || TextUtils.isEmpty(message.sender_id)) {

            } else {
                intent.putExtra("person_id", message.sender_id);
                startActivity(intent);
            }
        }

        @Override
        public void onTextLongClick(Message message, View menuAnchor) {
            showMessageMenu(message, menuAnchor);
        }

        @Override
        public void onVideoClick(Message message, ImageButton voiceButton,
                                 ImageView remindPoint) {
            Logger.logInfo("start play music................");
            playVoice(message, voiceButton, remindPoint);
        }

        @Override
        public void onPicClick(Message message) {
            ActivityHelper.openMessage(ChatDetailActivity.this, 0,
                    message, 0);
        }

        @Override
        public void onVideoLongClick(Message message, View menuAnchor) {
            showMessageMenu(message, menuAnchor);
        }

        @Override
        public void onMediaClick(Message message) {
            ActivityHelper.openMessage(ChatDetailActivity.this, 0,
                    message, 0);
        }

        @Override
        public void onPicLongClick(Message message, View menuAnchor) {
            showMessageMenu(message, menuAnchor);
        }

        @Override
        public void onMediaLongClick(Message message) {
        }

        @Override
        public void onVoiceClick(Message message) {
            String audioAddress = message.audio_path;
            String url = AppConfig.getInstance().getBackupAddress()
                    + audioAddress;
            Logger.logInfo("start play music................");
            playVoice(message, null, null);
        }
    };

    private void showMessageMenu(Message message, View menuAnchor) {
        // COPY appears only when there is text. DELETE is always added. RESEND is added for
        // pending (LEVEL_0) or failed (LEVEL_2) messages and FORWARD for any other state. A failed
        // own text, for example, gets COPY, DELETE and RESEND under selfName.
        hideKeyboard();
        menuActions.clear();
        if (!TextUtils.isEmpty(getMessageText(message)))
            menuActions.add(Action.COPY);
        menuActions.add(Action.DELETE);
        if (Level.LEVEL_2.equals(message.send_state) || Level.LEVEL_0.equals(message.send_state)) {
            menuActions.add(Action.RESEND);
        } else {
            menuActions.add(Action.FORWARD);
        }
        // For incoming messages the group name, when present, overwrites the friend name as the
        // title.
        if (1 == DateUtil2.asInt(message.is_come)) {
            if (receiverName != null && receiverName.length() > 0)
                actionMenu.setTitle(receiverName);
            if (groupName != null && groupName.length() > 0)
                actionMenu.setTitle(groupName);
        } else
            actionMenu.setTitle(selfName);
        actionMenu.setOnItemClickListener(menuItemClickListener);
        actionMenu.setTag(message);
        actionMenu.show(menuAnchor, getContext(), menuActions);
    }

    public void sendImageMessage(final Message message) {
        // The shared static upload path is cleared before the request and read back in the
        // response, and the result becomes the server copy's audio_path.
        FileUploadApi.uploadedAudioPath = "";
        sendMessageRequest(message,
                new Response.Listener<Message>() {
                    @Override
                    public void onResponse(Message response) {
                        // The server's copy takes its image URLs from the message passed in.
                        response.thumb_image_url = message.thumb_image_url;
                        response.source_image_url = message.source_image_url;
                        response.audio_path = FileUploadApi.uploadedAudioPath;
                        onResendSuccess(message, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError arg0) {
                        String prompt = getString(R.string.send_failure_tip)
                                + ":"
                                + new ErrorMessageHelper().getErrorMessage(getContext(), arg0);
                        showTip(prompt);
                        // Removing and then appending moves the failed message to the end of the
                        // list; its row gets LEVEL_2 so the menu offers RESEND.
                        if (message != null) {
                            if (messages != null)
                                messages.remove(message);
                            message.send_state = Level.LEVEL_2;
                            appendMessage(message);
                            messageDao.updateSendState(ChatDetailActivity.this,
                                    message.message_id, Level.LEVEL_2 + "");
                        }
                    }
                });
    }

    public void resendMessage(final Message message) {
        if (message != null) {
            // Non-empty image URLs are copied into the activity's fields. The message is shown as
            // pending at once, and its URLs and audio path are captured before the request so the
            // success path can put them back.
            if (!TextUtils.isEmpty(message.thumb_image_url) && !TextUtils.isEmpty(message.source_image_url)) {
                // Copied into the activity fields as the latest image URLs sent.
                thumbImageUrl = message.thumb_image_url;
                sourceImageUrl = message.source_image_url;
            }
        }
        message.send_state = Level.LEVEL_0;
        chatAdapter.notifyDataSetChanged();
        final String resendThumbUrl = message.thumb_image_url;
        final String resendSourceUrl = message.source_image_url;
        final String resendAudioPath = message.audio_path;
        sendMessageRequest(message, new Response.Listener<Message>() {

            @Override
            public void onResponse(Message response) {
                // Before saving, the message's URLs and audio path are restored to the values it
                // had when the resend started.
                message.thumb_image_url = resendThumbUrl;
                message.source_image_url = resendSourceUrl;
                message.audio_path = resendAudioPath;
                onSendSuccess(message);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError arg0) {
                String prompt = getString(R.string.send_failure_tip)
                        + ":"
                        + new ErrorMessageHelper().getErrorMessage(getContext(), arg0);
                showTip(prompt);
                // The failure handling matches sendImageMessage: the message is moved to the end
                // and marked LEVEL_2 in the list and in the database.
                if (message != null) {
                    if (messages != null)
                        messages.remove(message);
                    message.send_state = Level.LEVEL_2;
                    appendMessage(message);
                    messageDao.updateSendState(ChatDetailActivity.this,
                            message.message_id, Level.LEVEL_2 + "");
                }
            }
        });

    }

    private void sendMessageRequest(Message message,
                                    Response.Listener<Message> listener, Response.ErrorListener error) {
        // All sends and resends go through FileUploadApi.sendMessage with the caller's listeners.
        FileUploadApi.sendMessage(getContext(), message, listener, error);
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a "state" extra equal to "haveMessage" acts: it clears the adapter, then
            // reloads a page and the draft.
            if (intent.getExtras() != null) {
                String state = intent.getExtras().getString("state");
                if (state != null && state.equals("haveMessage")) {
                    chatAdapter.clear();
                    reloadMessages();
                }
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // RESULT_FINISH is checked before any request code. Code 1 is the camera, 2 the gallery, 5
        // group info, and 17 the at-person picker in the switch below.
        if (resultCode == ChatDetailActivity.RESULT_FINISH) {
            finish();
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // A camera shot must have produced a non-empty file; camera shots skip the size limit.
            if (cameraOutputFile != null && cameraOutputFile.length() > 0) {
                selectedImageFile = cameraOutputFile;
                if (selectedImageFile != null) {
                    messageType = 2;
                    new ResizeImageTask().execute(selectedImageFile);
                }
            } else {
                showTip("照片保存失败");
                return;
            }
        } else if (requestCode == 2
                && resultCode == RESULT_OK) {
            if (null != intent) {
                Uri originalUri = PictureUtil.getUriFromIntent(intent);
                if (originalUri == null) {
                    showToast(R.string.toast_error_take_photo);
                    return;
                }
                String[] proj = {MediaStore.Images.Media.DATA};
                // The picked Uri is resolved to a file path through MediaStore's DATA column. No
                // row gives an alert, and moveToFirst puts the cursor back on the first row after
                // the moveToNext test.
                Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);
                if(cursor == null || !cursor.moveToNext()) {
                    if (cursor != null)
                        cursor.close();
                    DialogHelper.showAlert(this, "暂不支持!");
                    return;
                }
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(proj[0]);
                String picturePath = cursor.getString(column_index);
                cursor.close();
                Logger.logInfo("picturePath:" + picturePath);
                if (!TextUtils.isEmpty(picturePath)) {
                    selectedImageFile = new File(picturePath);
                    if (selectedImageFile != null) {
                        // Gallery files over MAX_IMAGE_SIZE are refused before any resizing.
                        if (!isImageWithinLimit(selectedImageFile)) {
                            showToast(R.string.toast_img_max);
                            return;
                        }
                        messageType = 2;
                        new ResizeImageTask().execute(selectedImageFile);
                    }
                } else {
                    showTip("照片保存失败");
                    return;
                }

            }
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            if (intent != null) {
                String newName = intent.getStringExtra("new_name");
                if (newName != null && newName.length() > 0) {
                    ((TextView) findViewById(R.id.title)).setText(newName);
                    groupName = newName;
                }
            }
        }
        switch (requestCode) {
            case REQUEST_AT_PERSON:
                if (intent != null) {
                    String cid = intent.getStringExtra("cid");
                    String name = intent.getStringExtra("name");
                    // Ids and names are split on spaces and paired by index; extra ids without a
                    // name are skipped. For cid "a b c" and name "x y" the map gains a→x and b→y.
                    String[] cidArray = cid.split(" ");
                    String[] nameArray = name.split(" ");
                    //把@人的信息加入到map集合
                    if (cidArray != null && cidArray.length > 0) {
                        for (int i = 0; i < cidArray.length; i++) {
                            if (nameArray.length > i) {
                                atPersonMap.put(cidArray[i], nameArray[i]);
                            }
                        }
                    }

                    if (forwardIds == null) {
                        forwardIds = cid;
                    } else {
                        forwardIds += cid;
                    }
                    if (forwardNames == null) {
                        forwardNames = name;
                    } else {
                        forwardNames += name;
                    }
                    lastAtName = name;
                    // The names are inserted at the cursor, then the character just before it, the
                    // typed "@", is removed. For "hi @" with the cursor at 4, inserting "Ann"
                    // gives "hi @Ann", and deleting 3..4 leaves "hi Ann".
                    int index = inputEdit.getSelectionStart();
                    inputEdit.getText().insert(index, lastAtName);
                    if (index >= 1)
                        inputEdit.getText().replace(index - 1, index, "");
                }
                break;

            default:
                break;
        }
    }

    private void openAtPersonPicker() {
        // The selected ids are joined with a space after each one. Only group chats open the
        // picker, so in a friend chat typing "@" does nothing.
        StringBuffer selected = new StringBuffer();
        for (Iterator<Entry<String, String>> iterator = atPersonMap.entrySet().iterator(); iterator
                .hasNext(); ) {
            Entry<String, String> elem = iterator
                    .next();
            selected.append(elem.getKey() + " ");
        }
        if (groupId != null) {
            Intent intent = new Intent(ChatDetailActivity.this, AtPersonActivity.class);
            intent.putExtra("selected", selected.toString());
            intent.putExtra("Group_id", groupId);
            startActivityForResult(intent, REQUEST_AT_PERSON);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Order matters: the DAOs that initViews uses come before it, and messageDao is
            // created before reloadMessages reads it. A failing receiver registration is only
            // printed, and any other exception leaves the screen half set up.
            setContentView(R.layout.act_chat_detail);
            groupDao = new GroupDao();
            friendDao = new FriendDao();
            initViews();
            Intent intent = new Intent("showtabtip");
            intent.putExtra("info", "main_tab_chat");
            sendBroadcast(intent);
            try {
                registerReceiver(stateReceiver, new IntentFilter(
                        "com.meijiale.macyandlarry.activity.CHATLIST"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            User user = UserDbUtil.getCurrentUser(getContext());
            if (user != null) {
                currentUserId = user.getUserId();
                selfName = user.getRealName();
            }
            messageDao = new MessageDao();
            reloadMessages();
            actionMenu = new PopupMenuHelper<Action>();
            actionMenu.setFullScreen(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered after the base class's onDestroy, and any open message menu
        // is closed.
        unregisterReceiver(stateReceiver);
        if (actionMenu != null)
            actionMenu.dismiss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent does not reuse this screen: it finishes and starts a fresh instance with
        // the new extras.
        Logger.logDebug(intent);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each time the screen is paused, the current input is stored as a draft.
        saveDraft();
    }

    private void saveDraft() {
        // Old drafts are deleted before the box is read, so leaving with an empty box erases the
        // stored draft. A non-empty box is saved as a text message in state LEVEL_3 with a
        // temporary id built the same way as in buildMessage.
        if (canSaveDraft) {
            messageDao.deleteSentDrafts(getContext(), receiverId, groupId);
            String draft = inputEdit.getText().toString();
            if (draft != null && draft.length() > 0) {
                messageDao.deleteSentDrafts(getContext(), receiverId, groupId);// 保存草稿前先删除之前的草稿
                final Message message = new Message();
                message.sender_id = currentUserId;
                message.receiver_id = TextUtils.isEmpty(groupId) ? receiverId : groupId;
                message.receiver_type = TextUtils.isEmpty(groupId) ? 1 : 2;
                message.message_type = 1;
                message.group_id = groupId;
                message.is_come = 0;
                message.send_state = Level.LEVEL_3;
                message.is_read = 1;
                message.content = draft;
                tempMessageId = (int) -System.currentTimeMillis();
                message.created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                        .format(Long.valueOf(System.currentTimeMillis()));
                message.message_id = DateUtil2.asString(tempMessageId);
                messageDao.saveMessage(this, message);
                showTip("信息已存入草稿");
            }
        }

    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Each pull loads the next older page.
        reloadMessages();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops and releases any playing voice message.
        releasePlayer();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When the window regains focus while a recorder and its dialog are active, the dialog
        // closes and MSG_STOP is posted without cancelling, so a recording of at least one second
        // is sent.
        if (hasFocus && recorder != null) {
            if (recordingDialog != null && recordingDialog.isShowing()) {
                recordingDialog.dismiss();
                recordHandler.obtainMessage(MSG_STOP, false).sendToTarget();
            }
        }
    }
}
