/*
 * Screen for composing and sending a notice or homework message: the user picks receivers and a
 * template through child activities, types text, and attaches gallery or camera images and voice
 * clips recorded by holding a button. Voice-button touches go through VoiceTouchListener into
 * recordHandler, which starts the MediaRecorder after a 500 ms hold, polls its amplitude every 100
 * ms and finishes on release, on a slide-up cancel or at the 60 s limit. Picked or captured images
 * come back through onActivityResult and run through ImageResizeTask, which adds a
 * thumbnail/original pair to attachAdapter. On send, buildMessage writes the text, attachments and
 * selectInfo into noticeMessage before MessageSender uploads it. Leaving with any content saves
 * noticeMessage locally as a draft instead.
 */
package com.ralnodor.hdketang.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import rx.functions.Action1;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.adapter.AttachmentAdapter;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.transfer.MessageSender;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.contact.DialogViews;
import com.ralnodor.hdketang.constant.Permissions;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.AudioDurationUtil;
import com.ralnodor.hdketang.util.PictureUtil;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DateUtils2;
import com.ralnodor.hdketang.util.DensityUtil2;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.FileUtils;
import com.ralnodor.hdketang.widget.FixedGridView;
import com.ralnodor.hdketang.widget.KeyboardLayout;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.permission.RxPermissions;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 通知发布
 */
@SuppressLint("NewApi")
public class SendNoticeActivity extends BaseActivity implements View.OnClickListener, BaseListAdapter.OnInternalClickListener, BaseListAdapter.OnInternalLongClickListener {
    private static final long HIDE_KEYBOARD_DELAY_MS = 300L;
    /**
     * Delay between ACTION_DOWN and the pending start message (what 0). A press released sooner
     * has that message removed by finishRecording, so no recorder is ever created.
     */
    private static final long RECORD_START_DELAY_MS = 500L;
    private static final long ONE_SECOND_MS = 1000L;
    private static final long AMPLITUDE_POLL_MS = 100L;
    /**
     * Recordings whose measured duration is under this are discarded: for example, an 800 ms clip
     * gives 800 < 1000 and shows the too-short toast instead of adding an attachment.
     */
    private static final long RECORD_TOO_SHORT_MS = 1 * ONE_SECOND_MS;
    /**
     * What codes handled by recordHandler; code 0, sent from dispatchAction, starts the recorder
     * and has no named constant.
     */
    private static final int MSG_POLL_AMPLITUDE = 1;
    private static final int MSG_STOP_RECORD = 2;
    private static final int MSG_MAX_RECORD_REACHED = 3;
    private static final int MSG_MAX_ATTACH_REACHED = 4;
    /**
     * Checked by canAddAttachment and canAddImage before the gallery or camera is opened: with 2
     * images already attached, a third image is refused even if the total is below 3.
     */
    private static final int MAX_ATTACHMENTS = 3;
    private static final int MAX_IMAGES = 2;
    /**
     * Scheduled as MSG_MAX_RECORD_REACHED when recording starts, so a 60 000 ms recording is
     * stopped and kept automatically.
     */
    public static final long MAX_RECORD_MS = 60 * ONE_SECOND_MS;
    /**
     * 20 * 1024 * 1024 = 20 971 520 bytes; isImageSizeOk rejects any picked or captured file
     * larger than this.
     */
    public static final long MAX_IMAGE_BYTES = 20 * 1024 * 1024;
    /**
     * Return value of the voice button's touch handler; reset to false on every touch event and
     * set only from the asynchronous record-permission callback.
     */
    private boolean permissionGranted;

    private MediaRecorder recorder;
    private File audioFile;
    private File cameraImageFile;
    /**
     * Last value read from MediaRecorder.getMaxAmplitude by pollAmplitude and read back by
     * updateAmplitudeIcon to choose the level icon.
     */
    private static double amplitude = 0;

    private Dialog recordDialog;
    private ImageView dialogImage;
    private TextView voiceTipView;

    private Button photoButton;// 选择图片
    private Button cameraButton;// 拍摄
    protected EditText editText;

    private ScrollView editScrollView;
    private LinearLayout selectLayout;
    private TextView selectedNameView;
    private TextView receiverCountView;
    private Button selectContactsButton;
    private TextView templateInfoView;
    private Button templateButton;
    private FixedGridView mediaGrid;
    // 发布类型判断;true：通知发布，false：作业布置
    private boolean isNoticeType;
    private LinearLayout templateLayout;
    private ImageButton playingButton;
    private MediaPlayer player;
    protected String titleText;
    protected String contentText;
    protected String selectInfoText;

    /**
     * The message being composed; replaced in loadIntentData by the forwarded message or a fresh
     * one, filled by buildMessage, then saved as a draft or handed to MessageSender.
     */
    private Message noticeMessage = new Message();
    protected Message draftMessage;
    protected Message sentMessage;
    /**
     * Taken from the forwarded message or the intent extra; decides news layout versus homework
     * layout, the subject text and which layout row adjustScrollHeight measures from.
     */
    private int messageType;
    private AttachmentAdapter attachAdapter;
    /**
     * Shared with attachAdapter, which is built on this list; images are tagged "1001" and voice
     * clips "1002", and canAddImage counts only the former.
     */
    private List<AttachDescription> attachments = new ArrayList<AttachDescription>();
    /**
     * Receiver selection; serialized into the message by buildMessage and saveMessage, and
     * replaced from the application cache when the contact picker returns.
     */
    private SelectInfo selectInfo = new SelectInfo();

    private ImageButton leftButton;
    private String title;
    private String unusedText;
    private Button voiceButton;// 录音

    /**
     * Trims the editor back to 500 characters: when the stored text is longer after an edit,
     * everything from index 500 onward is deleted and a toast is shown.
     */
    private TextWatcher limitWatcher = new TextWatcher() {
        private static final int MAX_TEXT_LENGTH = 500;
        private CharSequence previousText;

        @Override
        public void afterTextChanged(Editable s) {
            // A paste that brings the text to 520 characters deletes the range 500..520, leaving
            // exactly 500.
            if (previousText.length() > MAX_TEXT_LENGTH) {
                showToast("最多输入500个字");
                s.delete(MAX_TEXT_LENGTH, previousText.length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //不需要处理
        }
    };
    /**
     * 控制输入区域的大小
     */
    private Handler layoutHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Applies the layout params carried in msg.obj to the scroll view; adjustScrollHeight
            // posts them here so the resize runs on a later pass of the main loop rather than
            // inside the keyboard callback.
            ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) msg.obj;
            editScrollView.setLayoutParams(lp);
        }
    };

    private Handler mainHandler = new Handler();

    private final int STATE_IDLE = 0x0000;
    private final int STATE_PRESSED = 0x0001;
    private final int STATE_RECORDING = 0x0002;
    private final int STATE_CANCELLING = 0x0003;
    private final int STATE_DONE = 0x0004;
    private final int STATE_ERROR = 0x0005;

    private long pressStartTime;
    /**
     * Set by the max-length path of finishRecording after it has already added the clip, so a
     * later normal finish does not add a second attachment; cleared again on every ACTION_DOWN.
     */
    private boolean recordCancelled = false;

    final MediaRecorder spareRecorder = new MediaRecorder();

    private Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Each message here runs on the main thread, so recorder start, polling and stop are
            // serialized with each other and with UI updates.
            switch (msg.what) {
                case MSG_POLL_AMPLITUDE:
                    pollAmplitude();
                    break;
                case MSG_STOP_RECORD:
                    boolean cancel = (Boolean) msg.obj;
                    finishRecording(cancel, false);
                    break;
                case MSG_MAX_RECORD_REACHED:// 一次录音时长达到限制
                    showToast("最大录音时间到");
                    finishRecording(false, true);
                    break;
                case MSG_MAX_ATTACH_REACHED:
                    recordHandler.removeMessages(MSG_MAX_ATTACH_REACHED);
                    boolean addEnable = (Boolean) msg.obj;
                    if (addEnable) {
                        Logger.logDebug("最大附件数量");
                        showToast("最多3个附件");
                    }
                    break;
                // Posted RECORD_START_DELAY_MS after the finger goes down; only runs if the finger
                // is still down, since every finish path removes it first.
                case 0:
                    startRecording();
                    break;
            }
        }

        /**
         * 询问Recorder当前输入音量并反映于icon显示
         */
        private void pollAmplitude() {
            // Reads the peak amplitude since the previous call, updates the dialog icon, then
            // reposts itself every 100 ms; the loop ends only when finishRecording removes
            // MSG_POLL_AMPLITUDE.
            amplitude = recorder.getMaxAmplitude();
            updateAmplitudeIcon();
            recordHandler.sendEmptyMessageDelayed(MSG_POLL_AMPLITUDE, AMPLITUDE_POLL_MS);
        }

        /**
         * 录音完成
         *
         * @param cancel 是否取消发送
         * @param stop   是否终止录音
         */
        private void finishRecording(boolean cancel, boolean stop) {
            // Pending start, poll, stop and limit messages are removed first so none of them can
            // fire against a recorder that is about to be released.
            try {
                recordHandler.removeMessages(0);
                recordHandler.removeMessages(MSG_POLL_AMPLITUDE);
                recordHandler.removeMessages(MSG_STOP_RECORD);
                recordHandler.removeMessages(MSG_MAX_RECORD_REACHED);
                voiceButton.setBackgroundResource(R.drawable.btn_speak_pressed);
                voiceButton.setText(R.string.press_to_talk);
                voiceButton.setTextColor(getContext().getResources().getColor(R.color.press_to_talk));
                // Only when a recording actually started: the dialog is dismissed and stop is
                // wrapped so that release and nulling the field happen even if stop throws.
                if (recorder != null) {
                    recordDialog.dismiss();
                    try {
                        recorder.stop();
                    } finally {
                        recorder.release();
                        recorder = null;
                    }
                }
                // A slide-up cancel or the onDestroy path ends here with the file left on disk and
                // no attachment added.
                if (cancel) {// 取消发送直接退出
                    return;
                }
                boolean isTimeTooShort = false;
                // A release within the 500 ms start delay leaves audioFile null, so the user sees
                // the too-short toast.
                if (audioFile == null) {
                    showToast(R.string.record_time_too_short);
                    return;
                } else {
                    // Duration is measured from the written file, not from timestamps: 0 is
                    // treated as the microphone being blocked, under 1000 ms as too short,
                    // anything else becomes an attachment.
                    long duration = AudioDurationUtil.getAudioDuration(getContext(), audioFile.getAbsolutePath());
                    isTimeTooShort = duration < RECORD_TOO_SHORT_MS ? true : false;

                    if (duration == 0) {
                        showToast(R.string.record_permission_prohibit);
                    } else if (isTimeTooShort) {
                        showToast(R.string.record_time_too_short);
                    } else {// 将附件添加到界面
                        // Reached from MSG_MAX_RECORD_REACHED while the finger is still down; the
                        // clip is added now and recordCancelled is raised so the later release
                        // does not add it again.
                        if (stop) {// 录音时长达到最大值
                            recordCancelled = true;
                            AttachDescription ad = new AttachDescription();
                            ad.type = "1002";
                            ad.source_url = audioFile.getAbsolutePath();
                            // The duration in milliseconds is cast to int and formatted as seconds
                            // for display in the attachment grid.
                            ad.duration = AudioDurationUtil.formatDurationSeconds((int) duration);
                            attachAdapter.addAndScrollToBottom(ad);
                        } else {
                            // Normal release path; the clip is added only if it was neither
                            // cancelled by sliding up nor already added by the max-length path.
                            if (!cancel && !recordCancelled) {// 录音取消则不添加附件
                                recordCancelled = false;
                                AttachDescription ad = new AttachDescription();
                                ad.type = "1002";
                                ad.source_url = audioFile.getAbsolutePath();
                                ad.duration = AudioDurationUtil.formatDurationSeconds((int) duration);
                                attachAdapter.addAndScrollToBottom(ad);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(R.string.record_failure);
            } finally {
                // Cleared on every outcome, so each recording needs a fresh start from
                // startRecording before another finish can see a file.
                audioFile = null;
            }
        }
    };

    /**
     * Asks for the camera permission group through RxPermissions and opens the camera only when
     * all of it is granted; otherwise only a toast is shown.
     */
    private void requestCameraPermission() {
        RxPermissions.getInstance(getContext())
                .request(Permissions.CAMERA_PERMISSIONS)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) {
                            LogUtil.d("所有权限允许");
                            launchCamera();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToast(R.string.permission_camara_refuse_for_send);
                        }
                    }
                });
    }

    /**
     * Limit checks run here rather than in onActivityResult, so the camera is never opened when
     * the image or attachment limit is already reached.
     */
    private void launchCamera() {
        if (!canAddImage()) {
            showToast("最多2个图片");
        } else if (!canAddAttachment()) {
            showToast("最多3个附件");
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The output file is created before launching and kept in a field, because the result
            // branch for request code 4 reads this file rather than anything in the returned
            // intent.
            cameraImageFile = FileUtils.getOrCreateExternalFile("/unxin/images/origina/", System.currentTimeMillis() + ".jpg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));
            startActivityForResult(intent, 4);
        }
    }

    private boolean canAddAttachment() {
        return attachments.size() < MAX_ATTACHMENTS;
    }

    /**
     * Counts attachments tagged "1001", the tag ImageResizeTask gives to images; voice clips do
     * not count toward the two-image limit.
     */
    private boolean canAddImage() {
        int count = 0;
        for (AttachDescription attach : attachments) {
            if ("1001".equals(attach.type)) {
                count++;
            }
        }

        return count < MAX_IMAGES;
    }

    /**
     * Request code 2; onActivityResult copies the returned "template_content" into both the editor
     * and the template info row.
     */
    private void openTemplateList() {
        Intent intent = new Intent(getContext(), TemplateGroupActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Request code 1; the message type is passed along, and the chosen receivers come back through
     * the application cache rather than the result intent.
     */
    private void openContactPicker() {
        Intent intent = new Intent(getContext(), GroupTreeActivity.class);
        intent.putExtra("message_type", messageType);
        startActivityForResult(intent, 1);
    }

    /**
     * Synchronized with playAudio so a stop from onStop cannot interleave with a player being
     * created on the playback thread; resets the icon of whichever button was playing.
     */
    private synchronized void stopPlayback() {
        stopPlayAnimation(playingButton); // 停止正在播放的语音动画
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
            Logger.logInfo("stop play...");
        }
    }

    private void startPlayAnimation(final ImageButton img) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // 开始播放动画
                img.setImageResource(R.drawable.voice_play_notice);
                // 获取动画
                AnimationDrawable anim = (AnimationDrawable) img.getDrawable();
                // 开始动画
                anim.start();
            }
        });
    }

    /**
     * Called on a background thread from playVoice; prepare blocks until the source is ready,
     * which is why it is kept off the main thread.
     */
    private synchronized void playAudio(final ImageButton button, String url) {
        stopPlayAnimation(playingButton);
        // 1. 语音播放器：如果上一条消息正在播放则停止，对应的status的icon由播放动画切换为普通icon
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        // 2. 开始播放当前点击的语音，对应的icon被设置为播放动画
        player = new MediaPlayer();
        Logger.logInfo("url:" + url);
        try {
            player.reset();
            player.setDataSource(url);
            player.prepare();
            player.start();
            player.setLooping(false);
        } catch (Exception e) {
            e.printStackTrace();
            player.release();
            player = null;
            // Failure releases the player and rethrows, so the caller in playVoice skips starting
            // the animation and resets the icon instead.
            throw new RuntimeException(e);
        }

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopPlayAnimation(button);
                return true;
            }
        });
        // 3. 注册播放完成监听器，完成后把icon由播放动画切换为普通静态icon
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayAnimation(button);
            }
        });
        // Remembered so the next playAudio or stopPlayback can reset this button's icon before
        // another clip starts.
        playingButton = button;
    }

    /**
     * 保存消息
     *
     * @throws DBError
     */
    private void saveMessage(Message msg) throws DBError {
        // Fills the local-only fields and stores the message with MessageDao; any failure,
        // including serialization, is rethrown as DBError so callers handle one exception type.
        try {
            msg.setAttach_list(attachments);

            // Messages with a group_id are marked source "2", all others "1"; is_come 0 and
            // is_read 1 mark it as an outgoing, already-read message.
            msg.message_source = msg.group_id == null ? "1" : "2";
            msg.is_come = 0;
            msg.is_read = 1;
            msg.receiver_type = noticeMessage.receiver_type;
            msg.message_type = messageType;
            msg.select_info = GsonUtil.toJson(selectInfo, SelectInfo.class);
            MessageDao messageDao = new MessageDao();
            messageDao.saveMessage(getContext(), msg);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DBError(e);
        }
    }

    /**
     * Resolves the clip path and starts playback on a new thread; the button icon is reset first
     * so a previous animation state does not linger.
     */
    private void playVoice(Message m, final ImageButton button) {
        try {
            final Message message = m;
            final ImageButton button1 = button;
            stopPlayAnimation(button);
            // 1. 获取语音文件路径
            String url = message.audio_path;
            // Paths beginning with "/cache" are server-relative and get the backup address from
            // AppConfig prepended; local recording paths are used unchanged.
            if (url.startsWith("/cache")) {// server附件路径
                url = AppConfig.getInstance().getBackupAddress() + url;
            }
            final String finalurl = url;
            // The animation starts only after playAudio returns normally; any exception on this
            // thread resets the icon instead of reaching the UI thread.
            new Thread() {
                public void run() {
                    try {
                        playAudio(button1, finalurl);
                        startPlayAnimation(button1);
                    } catch (Exception e) {

                        e.printStackTrace();
                        stopPlayAnimation(button1);

                    }

                }

            }.start();
        } catch (Exception e) {
            e.printStackTrace();
            stopPlayAnimation(button);
        }
    }

    /**
     * A null, missing or over-20 MB file fails; a 21 000 000-byte photo is rejected because it
     * exceeds 20 971 520.
     */
    private boolean isImageSizeOk(File file) {
        return file != null && file.exists() && file.length() <= MAX_IMAGE_BYTES;
    }

    /**
     * Posted to the UI thread because callers include the playback thread and MediaPlayer
     * listeners; a null button is ignored.
     */
    private void stopPlayAnimation(final ImageButton button) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (button != null) {// 正在播放语音
                    button.clearAnimation();
                    button.setImageResource(R.drawable.voice_play_03);
                }

            }
        });

    }

    /**
     * Sizes the text scroll area to fill the gap between the top row and the bottom toolbar, minus
     * an 8 dp margin above and below.
     */
    private void adjustScrollHeight() {

        int margin = DensityUtil2.dipToPx(getContext(), 8f);// 间距为8dp
        View bottom = null;// 底部控制按钮

        bottom = findViewById(R.id.ll_bottom_layout);
        int top = 0;
        // News messages show the template row below the selection row, so its bottom edge is used
        // as the upper bound; other types use the selection row.
        if (MessageTypeHelper.isNewsType(messageType)) {

            top = templateLayout.getBottom();
        } else {
            top = selectLayout.getBottom();
        }

        // For example, with a 2.0 density margin = 16 px; a toolbar top at 1200 and a row bottom
        // at 400 give 1200 - 400 - 32 = 768 px.
        int height = bottom.getTop() - top - margin * 2;

        ViewGroup.LayoutParams lp = editScrollView.getLayoutParams();
        lp.height = height;
        Logger.logDebug("scrollview height=" + height);
        android.os.Message msg = layoutHandler.obtainMessage(0, lp);
        layoutHandler.sendMessageDelayed(msg, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_send_notice);

        // Views must be looked up before setupFromIntent, because loadIntentData writes the
        // forwarded content straight into them.
        initViews();

        setupFromIntent();


    }

    /**
     * 初始化数据
     */
    private void setupFromIntent() {

        // Everything below depends on extras being present, including creation of attachAdapter
        // inside loadIntentData; the listener registrations after it would otherwise have no
        // adapter.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            loadIntentData();

            if (MessageTypeHelper.isNewsType(messageType)) {
                templateLayout.setVisibility(View.VISIBLE);
                editText.setHint(R.string.hint_notice_send);
                isNoticeType = true;
            } else {
                editText.setHint(R.string.hint_home_work_send);
            }

            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(title);

            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(this);

            // Taps on a clip play it and taps on an image open the large view; long presses on
            // either offer removal through onInternalLongClick.
            attachAdapter.setOnInViewClickListener(R.id.ib_send_notice_audio, this);// 播放音频
            attachAdapter.setOnInViewClickListener(R.id.iv_send_notice_img, this);// 查看大图
            attachAdapter.setOnInViewLongClickListener(R.id.ib_send_notice_audio, this);// 删除附件
            attachAdapter.setOnInViewLongClickListener(R.id.iv_send_notice_img, this);// 删除附件

            mediaGrid.setAdapter(attachAdapter);
        }

    }

    /**
     * 加载初始数据
     */
    private void loadIntentData() {
        // Forwarded messages keep their type and content; otherwise a new message gets its type
        // from the extras and an id derived from the negative current time.
        Bundle bundle = getIntent().getExtras();
        Message m = (Message) bundle.getSerializable("forward_message");
        if (m != null) {//转发
            noticeMessage = m;
            messageType = noticeMessage.message_type;
        } else {//新建
            messageType = getIntent().getExtras().getInt("message_type");
            noticeMessage = new Message();
            noticeMessage.setSelect_info(GsonUtil.toJson(selectInfo));
            // The id source is 0 minus the current milliseconds, so every newly created message
            // starts with a negative id, which deleteDraft later relies on.
            String message_id = "" + (0 - System.currentTimeMillis());
            noticeMessage.message_id = DateUtil2.createMessageId(message_id);
        }

        title = bundle.getString("title");
        // 草稿消息id值为负数，正常消息为自增数值
        if (DateUtil2.parseIdValue(noticeMessage.message_id) > 0L) {
            String message_id1 = "" + (0 - System.currentTimeMillis());
            noticeMessage.message_id = DateUtil2.createMessageId(message_id1);
        }
        // From here on selectInfo is the message's own selection, so the receiver row, count and
        // later serialization all reflect the forwarded or newly created message.
        selectInfo = noticeMessage.getSelect_info();

        String selectedName = selectInfo.getSelectedName();
        String content = noticeMessage.parseContent();
        List<AttachDescription> attachList = noticeMessage.getAttach_list();

        if (selectInfo != null && !TextUtils.isEmpty(selectedName)) {
            selectedNameView.setText(selectedName);
            showReceiverCount();
        }
        if (!TextUtils.isEmpty(content)) {
            editText.setText(content);
        }
        // A non-empty forwarded list replaces the empty default, so the adapter built below shows
        // the forwarded attachments.
        if (attachList != null && attachList.size() > 0) {
            attachments = attachList;
        }
        attachAdapter = new AttachmentAdapter(getContext(), attachments, editScrollView);
        mediaGrid.setAdapter(attachAdapter);

    }

    /**
     * Shows "共N个" with only the number in red: for 12 receivers the text "共12个" has length 4,
     * giving black 0..1, red 1..3 and black 3..4. Nothing changes when the count is 0.
     */
    private void showReceiverCount() {
        if (selectInfo.getReceiverNum() > 0) {
            String receiverNum = "共" + selectInfo.getReceiverNum() + "个";
            SpannableString spSend = new SpannableString(receiverNum);
            spSend.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 字体颜色
            spSend.setSpan(new ForegroundColorSpan(0xFFFF0000), 1, receiverNum.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 字体颜色
            spSend.setSpan(new ForegroundColorSpan(Color.BLACK), receiverNum.length() - 1, receiverNum.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 字体颜色
            receiverCountView.setText(spSend);
        }
    }

    /**
     * Receivers and content are validated before the progress dialog; buildMessage must run first
     * so the sender gets the current text, attachments and selection.
     */
    private void sendNotice() {
        if (isReceiverEmpty()) {
            showToast("请选择联系人");
        } else if (isContentEmpty()) {
            showToast("内容不能为空");
        } else {
            showProgressDialog("正在发送...");
            buildMessage();
            Response.Listener<Message> listener = new Response.Listener<Message>() {
                @Override
                public void onResponse(Message msg) {
                    dismissProgressDialog();
                    showToast(R.string.send_success_tip);
                    finish();
                }
            };

            Response.ErrorListener el = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError ve) {
                    dismissProgressDialog();
                    String info = getContext().getString(R.string.send_failure_tip) + ":" + new ErrorMessageHelper().getErrorMessage(getContext(), ve);
                    showToast(info);
                }
            };

            // Local persistence step handed to MessageSender: the negative-id draft row is deleted
            // before the message passed in is stored through saveMessage.
            LocalProcessor<Message> lp = new LocalProcessor<Message>() {
                @Override
                public void save2Local(Context context, Message msg) throws DBError {
                    deleteDraft();
                    saveMessage(msg);
                }
            };

            // isNoticeType tells the sender whether this is a notice or a homework message; it is
            // true only for news-type messages set in setupFromIntent.
            MessageSender.sendMessage(getContext(), isNoticeType, noticeMessage, listener, el, lp);
        }
    }

    private boolean isReceiverEmpty() {
        return selectInfo == null || selectInfo.isNoSelected();
    }

    /**
     * Text alone is trimmed, so a message of spaces with no attachments counts as empty, while
     * attachments with no text do not.
     */
    private boolean isContentEmpty() {
        return TextUtils.isEmpty(editText.getText().toString().trim()) && (attachments == null || attachments.size() == 0);
    }

    /**
     * Packs subject, trimmed text and the attachment list into a JSON content map, then stamps the
     * creation time and refreshes selection and receiver type from selectInfo.
     */
    private void buildMessage() {
        Map<String, Object> content = new ArrayMap<String, Object>();
        content.put("subject", MessageTypeHelper.getMessageTitle(messageType));

        content.put("content", editText.getText().toString().trim());
        content.put("url", attachments);
        noticeMessage.content = GsonUtil.toJson(content);

        // Creation time uses the pattern yyyy-MM-dd HH:mm:ss in the device's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String time = format.format(System.currentTimeMillis());

        noticeMessage.created_at = time;
        noticeMessage.content = GsonUtil.toJson(content);
        noticeMessage.select_info = GsonUtil.toJson(selectInfo);
        noticeMessage.message_type = messageType;
        noticeMessage.receiver_type = selectInfo.getReceiveType();
        noticeMessage.is_come = 0;
        noticeMessage.is_read = 1;

    }

    /**
     * Asks for the storage-read permission group and opens the gallery only when all of it is
     * granted.
     */
    private void requestStoragePermission() {
        RxPermissions.getInstance(getContext())
                .request(Permissions.READ_STORAGE_PERMISSIONS)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) {
                            LogUtil.d("所有权限允许");
                            pickImage();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToast(R.string.permission_store_refuse_for_send);
                        }
                    }
                });
    }

    /**
     * Same limits as launchCamera; the second argument selects the toast duration used for these
     * warnings.
     */
    private void pickImage() {
        if (!canAddImage()) {
            showToast("最多2个图片", 0);
        } else if (!canAddAttachment()) {
            showToast("最多3个附件", 0);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 3);
        }
    }

    /**
     * values is the AttachDescription for the tapped cell; a throwaway Message carries the clip
     * path or the image URL into the shared playback and large-image code.
     */
    @Override
    public void OnInternalClick(View parentView, View v, Integer position, Object values) {
        AttachDescription ad = (AttachDescription) values;
        switch (v.getId()) {
            case R.id.ib_send_notice_audio:
                Message msg = new Message();
                msg.audio_path = ad.source_url;
                playVoice(msg, (ImageButton) v);
                break;
            case R.id.iv_send_notice_img:// 查看大图
                Message m = new Message();
                m.source_image_url = ad.getSourseImgUrl();
                startActivity(new Intent(getContext(), BigImageActivity.class).putExtra("msg", m));
                break;
        }

    }

    /**
     * Opens the shared popup menu anchored on the cell; tapping the content view removes the
     * attachment at the captured position, while the confirm view, relabeled cancel, only closes
     * it.
     */
    @Override
    public void onInternalLongClick(View parentView, View v, Integer position, Object values) {
        final int intValue = position;

        DialogViews dialogViews = DialogHelper.getInstance().showCopyMenu(this, v, R.layout.share_dialog, "");
        final Dialog dialog = dialogViews.getDialog();
        dialogViews.getTitleView().setVisibility(View.GONE);
        dialogViews.getConfirmView().setText("取消");
        dialogViews.getContentView().setBackgroundResource(R.drawable.popup_side_l);
        dialogViews.getConfirmView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialogViews.getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                attachAdapter.remove(intValue);

                dialog.dismiss();
            }
        });
    }

    /**
     * Wires the send button, contact and template pickers, gallery and camera buttons and the
     * voice button, and reacts to the keyboard layout's state changes.
     */
    protected void initViews() {

        leftButton = (ImageButton) findViewById(R.id.image_btn_left);
        editText = (EditText) findViewById(R.id.et_edit_message);
        editText.addTextChangedListener(limitWatcher);

        Button rightButton = (Button) findViewById(R.id.btn_right);
        rightButton.setText(R.string.send);
        rightButton.setBackgroundResource(R.drawable.selector_send);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);

        selectedNameView = (TextView) findViewById(R.id.tv_select_contacts_name);
        receiverCountView = (TextView) findViewById(R.id.tv_select_contacts_num);
        selectContactsButton = (Button) findViewById(R.id.btn_select_contacts);
        selectContactsButton.setOnClickListener(this);

        templateInfoView = (TextView) findViewById(R.id.tv_select_template_info);
        templateButton = (Button) findViewById(R.id.btn_select_template);
        templateButton.setOnClickListener(this);

        mediaGrid = (FixedGridView) findViewById(R.id.lv_media);

        voiceButton = (Button) findViewById(R.id.btn_voice);
        voiceButton.setVisibility(View.VISIBLE);
        voiceButton.setOnTouchListener(new VoiceTouchListener());

        templateLayout = (LinearLayout) findViewById(R.id.ll_select_template);
        selectLayout = (LinearLayout) findViewById(R.id.ll_select);

        photoButton = (Button) findViewById(R.id.ib_photo);
        cameraButton = (Button) findViewById(R.id.ib_camera);
        photoButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);

        final KeyboardLayout keyboardLayout = (KeyboardLayout) findViewById(R.id.ll_bottom_layout);
        // State -3 hides the bottom toolbar; states -2 and -1 show it again and recompute the
        // scroll area height; other states are ignored.
        keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKbdStateListener() {

            @Override
            public void onKeyboardStateChanged(int state) {
                switch (state) {
                    case -3:
                        keyboardLayout.setVisibility(View.INVISIBLE);
                        break;
                    case -2:
                        keyboardLayout.setVisibility(View.VISIBLE);
                        adjustScrollHeight();
                        break;
                    case -1:
                        keyboardLayout.setVisibility(View.VISIBLE);
                        adjustScrollHeight();
                        break;
                    default:
                        break;
                }
            }
        });

        editScrollView = (ScrollView) findViewById(R.id.sv_edit);

    }

    /**
     * 语音Dialog
     */
    void showRecordDialog() {
        // Builds a fresh full-screen dialog for each recording; voiceTipView and dialogImage are
        // refreshed here and then used by the slide-to-cancel text and the amplitude icon.
        recordDialog = new Dialog(this, R.style.DialogStyle);
        recordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        recordDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View v = View.inflate(getContext(), R.layout.my_dialog, null);
        voiceTipView = (TextView) v.findViewById(R.id.voicetip);
        recordDialog.setContentView(v);
        recordDialog.setCanceledOnTouchOutside(false);
        dialogImage = (ImageView) recordDialog.findViewById(R.id.dialog_img);
        recordDialog.show();
    }

    /**
     * 更新音频幅度图标
     */
    void updateAmplitudeIcon() {
        // Maps the peak amplitude to one of 14 level images; for example 4500 falls in 3200..5000
        // and shows frame 06, and anything from 28000 up shows frame 14.
        if (amplitude < 200.0) {
            dialogImage.setImageResource(R.drawable.record_animate_01);
        } else if (amplitude >= 200.0 && amplitude < 400) {
            dialogImage.setImageResource(R.drawable.record_animate_02);
        } else if (amplitude >= 400.0 && amplitude < 800) {
            dialogImage.setImageResource(R.drawable.record_animate_03);
        } else if (amplitude >= 800.0 && amplitude < 1600) {
            dialogImage.setImageResource(R.drawable.record_animate_04);
        } else if (amplitude >= 1600.0 && amplitude < 3200) {
            dialogImage.setImageResource(R.drawable.record_animate_05);
        } else if (amplitude >= 3200.0 && amplitude < 5000) {
            dialogImage.setImageResource(R.drawable.record_animate_06);
        } else if (amplitude >= 5000.0 && amplitude < 7000) {
            dialogImage.setImageResource(R.drawable.record_animate_07);
        } else if (amplitude >= 7000.0 && amplitude < 10000.0) {
            dialogImage.setImageResource(R.drawable.record_animate_08);
        } else if (amplitude >= 10000.0 && amplitude < 14000.0) {
            dialogImage.setImageResource(R.drawable.record_animate_09);
        } else if (amplitude >= 14000.0 && amplitude < 17000.0) {
            dialogImage.setImageResource(R.drawable.record_animate_10);
        } else if (amplitude >= 17000.0 && amplitude < 20000.0) {
            dialogImage.setImageResource(R.drawable.record_animate_11);
        } else if (amplitude >= 20000.0 && amplitude < 24000.0) {
            dialogImage.setImageResource(R.drawable.record_animate_12);
        } else if (amplitude >= 24000.0 && amplitude < 28000.0) {
            dialogImage.setImageResource(R.drawable.record_animate_13);
        } else if (amplitude >= 28000.0) {
            dialogImage.setImageResource(R.drawable.record_animate_14);
        }
    }

    /**
     * Only non-empty content is saved; buildMessage runs first so the stored draft matches what is
     * on screen, and a failed save shows a toast without blocking the exit.
     */
    protected void saveDraft() {
        if (!isContentEmpty()) {
            buildMessage();
            try {
                saveMessage(noticeMessage);
                showToast("已保存草稿到已发" + MessageTypeHelper.getMessageTitle(messageType));
            } catch (Exception e) {
                e.printStackTrace();
                showToast("保存草稿失败");
            }
            Logger.logInfo("保存到草稿");
        }

    }

    /**
     * Only messages with a negative id, the ones created or renumbered by loadIntentData, are
     * removed; errors are logged and otherwise ignored so sending continues.
     */
    protected void deleteDraft() {
        // 删除草稿
        if (DateUtil2.parseIdValue(noticeMessage.message_id) < 0L) {
            try {
                MessageDao messageDao = new MessageDao();
                messageDao.deleteMessageById(getContext(), noticeMessage.message_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 contact picker, 2 template list, 3 gallery, 4 camera; each branch acts
        // only on RESULT_OK.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            if (data.getExtras() != null) {
                // The selection itself comes from the application cache under "select_info"; the
                // returned intent only has to carry some extras for this branch to run.
                selectInfo = (SelectInfo) ((UxinApplication) getApplication()).getCache().get("select_info");
                selectedNameView.setText(selectInfo.getSelectedName());
                showReceiverCount();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            String content = data.getExtras().getString("template_content");
            editText.setText(content);
            templateInfoView.setText(content);
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            // An empty or missing capture file means the camera saved nothing; an oversized one is
            // refused before resizing.
            if (cameraImageFile != null && cameraImageFile.length() > 0) {
                if (!isImageSizeOk(cameraImageFile)) {
                    showToast(R.string.toast_img_max);
                } else {
                    new ImageResizeTask().execute(cameraImageFile);
                }

            } else {
                showToast("照片保存失败");
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
            Uri uri = PictureUtil.getUriFromIntent(data);
            if (uri == null) {
                showToast(R.string.toast_error_take_photo);
            } else {
                String[] pro = {MediaStore.Images.Media.DATA};
                // 获取照片路径
                Cursor cursor = getContentResolver().query(uri, pro, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(pro[0]);
                    String imagePath = cursor.getString(columnIndex);
                    cursor.close();
                    Logger.logInfo("picturePath:" + imagePath);
                    if (!TextUtils.isEmpty(imagePath)) {
                        final File imageFile = new File(imagePath);
                        if (imageFile != null) {
                            if (!isImageSizeOk(imageFile)) {
                                showToast(R.string.toast_img_max);
                            } else {
                                // 重采样并压缩图片
                                new ImageResizeTask().execute(imageFile);
                            }

                        }
                    } else {
                        showToast("照片保存失败");
                    }
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    DialogHelper.showAlert(getContext(), "暂不支持!");
                }
            }

        }

    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before every action, so picker screens and the send flow do not
        // open over it.
        ActivityHelper.hideKeyboard(getContext(), editText);
        switch (v.getId()) {
            case R.id.image_btn_left:
                saveDraft();
                finish();
                break;
            case R.id.btn_select_contacts:
                openContactPicker();
                break;
            case R.id.btn_select_template:
                openTemplateList();
                break;

            case R.id.btn_right:
                sendNotice();
                break;
            case R.id.ib_photo:// 选择图片
                requestStoragePermission();
                break;
            case R.id.ib_camera:// 拍摄照片
                requestCameraPermission();
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the adapter and nulling it keeps late callbacks from updating the grid after
        // the screen is gone.
        mediaGrid.setAdapter(null);
        attachAdapter = null;
        spareRecorder.release();
        // A recording still running when the screen goes ends without being kept.
        recordHandler.obtainMessage(MSG_STOP_RECORD, true).sendToTarget();
        Logger.logDebug("send notice onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event saves a draft; held-key repeats do not save again before
        // the default handling closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            saveDraft();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback and the record dialog are stopped whenever the screen leaves view, so no audio
        // or dialog outlives it.
        stopPlayback();
        if (recordDialog != null && recordDialog.isShowing()) {
            recordDialog.dismiss();
        }
        Logger.logDebug("send notice onStop");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Regaining focus while a recorder and its dialog are live closes the dialog and
            // finishes the recording as a normal release, keeping the clip.
            if (recorder != null && recordDialog != null && recordDialog.isShowing()) {
                recordDialog.dismiss();
                recordHandler.obtainMessage(MSG_STOP_RECORD, false).sendToTarget();
            }
        }
    }

    /**
     * 开始录音
     */
    private void startRecording() {
        // Any playing clip is stopped first so the microphone recording does not pick up playback.
        try {
            stopPlayback();

            String state = android.os.Environment.getExternalStorageState();
            // Without mounted external storage no file or recorder is created; audioFile stays
            // null, so the release ends with the too-short toast.
            if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
                showToast(R.string.no_sdcard);
            } else {
                ActivityHelper.hideKeyboardDelayed((Activity) getContext(), HIDE_KEYBOARD_DELAY_MS);
                audioFile = FileUtils.getOrCreateExternalFile("/unxin/audio/", System.currentTimeMillis() + ".amr");
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(audioFile.getAbsolutePath());
                recorder.prepare();
                recorder.start();
                showToast(R.string.record_begin);

                // The limit message and the first amplitude poll are queued only after start
                // succeeds; the dialog opens between them so the poll has an image to update.
                recordHandler.sendEmptyMessageDelayed(MSG_MAX_RECORD_REACHED, MAX_RECORD_MS);
                showRecordDialog();
                recordHandler.sendEmptyMessageDelayed(MSG_POLL_AMPLITUDE, AMPLITUDE_POLL_MS);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            showToast(R.string.record_failure);
        }

    }

    /**
     * 异步执行图片重采样工作
     */
    private class ImageResizeTask extends FixedAsyncTask<File, Void, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(R.string.waiting);
        }

        /**
         * Builds a hashed thumbnail and a compressed copy of the first file; returns their paths
         * as {thumbnail, original}, or null if either step throws.
         */
        protected String[] resizeImage(File... imageFiles) {
            Logger.logInfo("开始图片重采样:" + DateUtils2.formatTimestamp(System.currentTimeMillis()));
            String[] images = null;
            try {
                File imageFile = imageFiles[0];
                File thumbImage = PictureUtil.createHashedThumbnail(imageFile.getAbsolutePath());
                File originalImage = PictureUtil.compressOriginalImage(imageFile.getAbsolutePath());
                images = new String[]{thumbImage.getAbsolutePath(), originalImage.getAbsolutePath()};
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("图片重采样失败");
            }
            return images;
        }

        @Override
        protected String[] doInBackground(File... params) {
            // Runs in the background; the progress dialog shown in onPreExecute stays up until
            // onResizeDone.
            return resizeImage(params);
        }

        @Override
        protected void onPostExecute(String[] rs) {
            onResizeDone(rs);
        }

        /**
         * Only a two-element result with both paths non-empty becomes an image attachment tagged
         * "1001"; any other result gives the resample-failed toast.
         */
        protected void onResizeDone(String[] rs) {
            super.onPostExecute(rs);
            dismissProgressDialog();
            Logger.logInfo("完成图片重采样:" + DateUtils2.formatTimestamp(System.currentTimeMillis()));
            if (rs != null && rs.length == 2) {
                if (!TextUtils.isEmpty(rs[0]) && !TextUtils.isEmpty(rs[1])) {
                    AttachDescription ad = new AttachDescription();
                    ad.type = "1001";
                    // 压缩图片
                    ad.setThumbImgUrl(rs[0]);
                    ad.setSourseImgUrl(rs[1]);
                    attachAdapter.addAndScrollToBottom(ad);
                } else {
                    showToast("图片重采样失败");
                }
            } else {
                showToast("图片重采样失败");
            }

        }

    }

    /**
     * 录音按钮触摸处理
     */
    private class VoiceTouchListener implements View.OnTouchListener {

        /**
         * Y position at press time, the slide-up cancel flag sent with the stop message, and the
         * time of a press made without permission.
         */
        private float downY;
        private boolean cancelled;
        private long pressTime;

        /**
         * Each event re-checks the record permission. A press without it records pressTime and
         * requests the permission instead of recording; every other case, including later events
         * of that press, goes to dispatchAction.
         */
        private boolean handleTouch(MotionEvent event) {

            permissionGranted = false;

            RxPermissions rxPermissions = RxPermissions.getInstance(getContext());
            boolean isGranted = true;
            for (String p : Permissions.AUDIO_RECORD_PERMISSIONS) {
                if (!rxPermissions.hasPermission_(p)) {
                    isGranted = false;
                }
            }
            if (!isGranted && event.getAction() == MotionEvent.ACTION_DOWN) {
                pressTime = System.currentTimeMillis();
                if (isQuickTap()) {
                    return permissionGranted;
                }
                requestRecordPermission();
            } else {
                dispatchAction(event);
            }

            return permissionGranted;
        }

        /**
         * The result arrives asynchronously and only updates permissionGranted; recording still
         * needs a new press after the user grants it.
         */
        private void requestRecordPermission() {
            RxPermissions.getInstance(getContext())
                    .request(Permissions.AUDIO_RECORD_PERMISSIONS)
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean granted) {
                            if (granted) {
                                LogUtil.d("所有权限允许");
                            } else {
                                LogUtil.e("部分权限拒绝");
                                showToast(R.string.permission_record_refuse_for_send);
                            }
                            permissionGranted = granted;
                        }
                    });
        }

        /**
         * Down schedules the delayed start, up sends the stop message with the current cancel
         * flag, and move toggles that flag; returning false lets the button keep its own touch
         * handling.
         */
        private boolean dispatchAction(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cancelled = false;
                    recordCancelled = false;
                    downY = event.getY();

                    voiceButton.setBackgroundResource(R.drawable.btn_speak_pressed);
                    voiceButton.setText(R.string.release_to_cancle);
                    voiceButton.setTextColor(getContext().getResources().getColor(R.color.white));

                    pressStartTime = System.currentTimeMillis();
                    // The start is delayed 500 ms; a release before then removes this message in
                    // finishRecording, so a short tap never touches the microphone.
                    recordHandler.sendEmptyMessageDelayed(0, RECORD_START_DELAY_MS);
                    break;

                case MotionEvent.ACTION_UP:
                    recordHandler.obtainMessage(MSG_STOP_RECORD, cancelled).sendToTarget();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moving up 60 px or more cancels: pressing at y=500 and sliding to 430 gives
                    // -70, which is at most -60. The flag only changes while the record dialog's
                    // tip view exists.
                    if (event.getY() - downY <= -60) {
                        if (voiceTipView != null) {
                            voiceTipView.setTextColor(getContext().getResources().getColor(R.color.red));
                            voiceTipView.setText("松开手指，取消发送");
                            cancelled = true;
                        }
                    } else {
                        if (voiceTipView != null) {
                            voiceTipView.setTextColor(getContext().getResources().getColor(R.color.white));
                            voiceTipView.setText("手指上滑，取消发送");
                            cancelled = false;
                        }
                    }
                    break;
            }

            // 让事件继续传递
            return false;
        }

        /**
         * True when between 1 and 799 ms have passed since pressTime; a zero gap does not count as
         * a quick tap.
         */
        public boolean isQuickTap() {
            long gap = System.currentTimeMillis() - pressTime;
            return 0 < gap && gap < 800;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return handleTouch(event);
        }
    }

}
