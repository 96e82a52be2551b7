/*
 * Runs a one-to-one chat screen for one student's card, showing stored message history and sending
 * text or recorded voice messages. History comes from MessageDbHelper through LoadHistoryTask in
 * pages of 10, on start and on each pull-to-refresh, and is put at the front of the messages list
 * that ChatMessageAdapter draws. Each new message is built, inserted into the database and shown
 * before it is sent. Text is posted directly, while voice is first uploaded as a file and then
 * posted with the returned path, and the success and failure callbacks set send_state in memory
 * and in the database. Recording is driven by touch events on the voice button, which post
 * numbered messages to a Handler that starts the MediaRecorder, polls its level, stops it on
 * release and stops it at the time limit. Playback keeps a single MediaPlayer and resets the last
 * played button's icon whenever another clip or a recording starts.
 */
package com.valrivel.lbs.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.constant.Permissions;
import com.ralnodor.hdketang.constant.Level;
import com.ralnodor.hdketang.entity.LBS_Message;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.AudioDurationUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DateUtils2;
import com.ralnodor.hdketang.util.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.permission.RxPermissions;
import com.valrivel.common.utils.LogUtil;
import com.valrivel.lbs.data.db.MessageDbHelper;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.ui.adapter.ChatMessageAdapter;
import com.valrivel.lbs.http.LbsHttpClient;
import rx.functions.Action1;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 点对点聊天
 */
public class ChatToChildDetailActivity extends BaseActivity implements OnRefreshListener<ListView> {

    /**
     * Time a finger must stay on the voice button before message 0 starts recording; a release
     * sooner removes that pending message, so nothing is recorded.
     */
    private static final long LONG_PRESS_DELAY_MS = 500;
    /**
     * Recordings whose measured duration is below this value are not sent and show the too-short
     * toast.
     */
    private static final long MIN_RECORD_DURATION_MS = 1000;
    /**
     * 录音时获取音量的时间间隔
     */
    private static final long AMPLITUDE_POLL_INTERVAL_MS = 100;
    /**
     * Passed to ActivityHelper.prepareRecordingFocus just before a recording file is created.
     */
    private static final long RECORD_START_DELAY_MS = 300;
    protected static final float SWIPE_THRESHOLD = -150;
    /**
     * 180 * 1000 = 180000 ms, so recording stops and sends by itself after three minutes through
     * handler message 3.
     */
    public static final long MAX_RECORD_DURATION_MS = 180 * 1000;
    private static final String TAG = ChatToChildDetailActivity.class.getName();
    /**
     * Set when a history page comes back with fewer than 10 rows or none, and also switched by the
     * list's scroll state listener.
     */
    protected boolean noMoreHistory;
    private ChatMessageAdapter chatAdapter;
    /** 点对点学生信息 */
    private PingAnTongUserTable student;
    /** 收集消息的集合 */
    private List<LBS_Message> messages = new ArrayList<LBS_Message>();
    /** 虚拟整数编号，用于消息本地标识 */
    private int tempMessageId;
    /** 标签卡ID */
    private String cardId;
    /** 标签卡类型 */
    private int cardType;
    private String userId;
    private String mobile;
    /** 消息类型 */
    private int messageType;
    /**
     * Taken in sendContent and used by onSendFinished to log how long a send took.
     */
    private long sendStartTime;
    /**
     * Output file of the current recording; it is set in startRecording and cleared in the finally
     * block of every stopRecording call.
     */
    private File recordFile;
    /**
     * Non-null only between startRecording and the stop or release that follows it, which is how
     * stopRecording tells whether a recording is under way.
     */
    private MediaRecorder recorder;
    private Dialog recordDialog;
    private MessageDbHelper messageDao;
    /**
     * is_come of the message whose clip was played last, kept with playingButton so its icon can
     * be reset to the matching colour.
     */
    private int playingIsCome;
    private ImageButton voiceToggleButton;
    private ImageButton keyboardButton;
    /**
     * Points into the dialog made by showRecordDialog; the move handling only changes the tip and
     * the cancel flag when it exists.
     */
    protected TextView voiceTipView;
    private ImageView amplitudeIcon;
    private ImageButton playingButton;
    private Button sendButton;
    private EditText inputEditText;
    private Button voiceButton;
    protected long pressStartTime;
    /**
     * Cleared on each press; set to true once a recording is sent because it hit the time limit,
     * so the later release neither sends again nor shows a toast.
     */
    protected boolean cancelSend = false;
    private PullToRefreshListView refreshList;
    private Context context;
    private ListView chatListView;
    /**
     * In the path returned by the upload, this part is replaced by SERVER_URL_PREFIX to form the
     * voiceUrl that is posted.
     */
    protected static final CharSequence LOCAL_PATH_PREFIX = "/uxin";
    protected static final CharSequence SERVER_URL_PREFIX = "http://192.168.163.71";
    private String lastAudioPath;

    /**
     * 发送内容最大长度限制，500个字
     */
    private TextWatcher lengthLimitWatcher = new TextWatcher() {

        // Input is cut to this many characters after each change.
        private static final int MAX_INPUT_LENGTH = 500;
        private CharSequence textBeforeChange;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Keeps the text reference from before the edit; afterTextChanged measures its length.
            textBeforeChange = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // If the text is now 503 characters long, the toast shows and characters 500 to 503
            // are deleted, leaving 500.
            if (textBeforeChange.length() > MAX_INPUT_LENGTH) {
                showToast("最多输入" + MAX_INPUT_LENGTH + "个字");
                s.delete(MAX_INPUT_LENGTH, textBeforeChange.length());
            }
        }
    };
    /**
     * 数据库更新广播
     */
    private BroadcastReceiver dbChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreate and removed in onDestroy; each broadcast plays the
            // notification sound, clears the adapter and loads history again.
            Log.e(TAG, "DBChangedReceiver:接收到广播");
            playRingtone();
            chatAdapter.clear();
            loadHistory();
        }
    };

    // 0:开始录音 1:刷新音量图标 2:停止录音 3:达到最大录音时长
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        // Runs on the thread whose looper the Handler was created with, so recording, dialog and
        // button changes all happen on that one thread in the order the messages arrive.
        @Override
        public void handleMessage(Message msg) {
            // Message 0 comes 500 ms after a press, 1 every 100 ms while recording, 2 on release
            // carrying the cancel flag, and 3 after 180 seconds of recording.
            switch (msg.what) {
                case 0:
                    startRecording();
                    break;
                case 1:
                    pollAmplitude();
                    break;
                case 2:
                    stopRecording(((Boolean) msg.obj).booleanValue(), false);
                    break;
                case 3:
                    showToast("最大录音时间到");
                    stopRecording(false, true);
                    break;
                default:
                    break;
            }
        }

        private void pollAmplitude() {
            // MediaRecorder.getMaxAmplitude gives the peak level since the previous call, so each
            // poll shows the loudest sample of the last 100 ms.
            maxAmplitude = recorder.getMaxAmplitude();
            updateAmplitudeIcon();
            // The poll keeps scheduling itself; it ends only when stopRecording removes message 1
            // or onDestroy clears the handler.
            handler.sendEmptyMessageDelayed(1, AMPLITUDE_POLL_INTERVAL_MS);
        }

        // stopOnly is true when the user slid up to cancel: the recorder is stopped and nothing is
        // sent. isBigMax is true only for the time-limit stop from message 3.
        private void stopRecording(boolean stopOnly, boolean isBigMax) {
            boolean shortRecord = false;
            try {
                // Removing message 0 cancels a start that has not run yet, 1 ends the level poll
                // and 3 drops the time limit, so nothing from this recording fires later.
                handler.removeMessages(0);
                handler.removeMessages(1);
                handler.removeMessages(2);
                handler.removeMessages(3);

                voiceButton.setBackgroundResource(R.drawable.bg_chatbottom_input);
                voiceButton.setText(R.string.press_to_talk);
                voiceButton.setTextColor(getContext().getResources().getColor(R.color.press_to_talk));

                // The dialog is dismissed and the recorder stopped only if a recording actually
                // started; the finally block releases the recorder even when stop throws.
                if (recorder != null) {
                    recordDialog.dismiss();
                    try {
                        recorder.stop();
                    } finally {
                        releaseRecorder();
                    }
                    // 3 marks the next built message as voice; the send button sets 1 for text.
                    messageType = 3;
                }

                // A cancelled recording ends here; the finally block below still clears
                // recordFile.
                if (stopOnly) {
                    return;
                }

                // No file means the release came before message 0 ran, or an earlier stop already
                // handled this recording; the toast is skipped when cancelSend is set, as after a
                // time-limit send.
                if (recordFile == null) {
                    if (!cancelSend) {
                        showToast(R.string.record_time_too_short);
                    }
                    return;
                }

                long audio_length = AudioDurationUtil.getAudioDuration(getContext(), recordFile.getAbsolutePath());

                // A measured 700 is under 1000, so it is short; 0 is checked first and gets the
                // permission toast instead, because a zero-length file is taken to mean recording
                // was blocked.
                shortRecord = audio_length < MIN_RECORD_DURATION_MS;
                if (audio_length == 0) {
                    showToast(R.string.record_permission_prohibit);
                } else if (shortRecord) {
                    showToast(R.string.record_time_too_short);
                } else if (isBigMax) {
                    cancelSend = true;
                    sendVoiceMessage(recordFile.getAbsolutePath());
                } else if (!stopOnly && !cancelSend) {
                    cancelSend = false;
                    sendVoiceMessage(recordFile.getAbsolutePath());
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                // Any failure while stopping or measuring lands here; free external space decides
                // between the disk-full and generic failure toasts.
                if (FileUtils.getAvailableExternalSize() <= 0) {
                    showToast(R.string.noFreeDiskSpace);
                } else {
                    showToast(R.string.record_failure);
                }
            } finally {
                // Clearing the file on every exit, early returns included, makes sure the next
                // press starts with no file.
                recordFile = null;
            }
        }
    };
    private MediaPlayer mediaPlayer = null;
    /** 文本消息类型 */
    private final int TYPE_TEXT = 1;
    /** 图像消息类型 */
    private final int TYPE_IMAGE = 2;
    /** 音频消息类型 */
    private final int TYPE_VOICE = 3;
    private final int TYPE_UNKNOWN = 0;

    /**
     * Written by pollAmplitude and read by updateAmplitudeIcon.
     */
    private static double maxAmplitude = 0;



    /**
     * 显示软键盘
     */
    private void showKeyboard(View v) {
        try {
            // Always opens the keyboard for inputEditText, whatever view is passed in; errors are
            // only logged.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputEditText, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A message with an audio_path goes through uploadAudio and then onSendFinished; anything else
     * is posted as text. On upload success the same message object is passed back, so
     * onSendFinished receives it as both arguments.
     */
    private void sendMessage(final LBS_Message message) {
        if (!TextUtils.isEmpty(message.audio_path)) {
            uploadAudio(message, new Listener<LBS_Message>() {
                @Override
                public void onResponse(LBS_Message sent) {
                    onSendFinished(message, sent);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorMessage = new ErrorMessageHelper().getErrorMessage(getContext(), error);
                    errorMessage = getString(R.string.send_failure_tip) + ":" + errorMessage;
                    showToast(errorMessage);
                    // The message is removed before it is appended again because appendMessage
                    // skips messages already in the list; the remove and re-add moves the failed
                    // message to the end and redraws it with state LEVEL_2.
                    if (message != null) {
                        if (messages != null) {
                            messages.remove(message);
                        }
                        // 改变发送状态为failure，并显示在消息列表中
                        message.send_state = Level.LEVEL_2;
                        appendMessage(message);
                        // 更改db中的前消息的状态为failure
                        messageDao.updateSendState(ChatToChildDetailActivity.this, message.message_id, Level.LEVEL_2 + "");
                    }
                }
            });
        } else {
            postTextMessage(message);
        }
    }

    /**
     * Wraps the caller's listeners: a successful upload rewrites audio_path, posts the voice
     * message and calls the caller's listener, and every failure is reported through errorListener
     * once.
     */
    private void uploadAudio(final LBS_Message msg, final Listener<LBS_Message> listener, final ErrorListener errorListener) {
        try {
            Listener<String> pListener = new Listener<String>() {
                @Override
                public void onResponse(String path) {
                    // Every occurrence of LOCAL_PATH_PREFIX in the returned path is replaced, and
                    // the result overwrites audio_path, so the posted voiceUrl and the stored
                    // message both carry the rewritten path.
                    msg.audio_path = path.replace(LOCAL_PATH_PREFIX, SERVER_URL_PREFIX);
                    Log.e("上传语音", "uploadAudio>>msg.audio_path=" + msg.audio_path);
                    // The voice post is issued first, then the caller's listener runs
                    // onSendFinished with this same message.
                    postVoiceMessage(msg);
                    listener.onResponse(msg);
                }
            };
            ErrorListener pErrorListener = new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (errorListener != null) {
                        errorListener.onErrorResponse(error);
                    }
                }
            };
            File audio = new File(msg.audio_path);
            // A missing or empty file throws only when there is an errorListener to report it; the
            // catch below then turns the exception into a single error callback.
            if ((audio == null || !audio.exists() || audio.length() <= 0) && errorListener != null) {
                throw new VolleyError("音频文件不存在");
            }
            Map<String, File> files = new ArrayMap<String, File>();
            // The audio file is sent to uploadPictures under the form key "picture".
            files.put("picture", audio);
            LbsHttpClient.getInstance().uploadPictures(context, null, files, pListener, pErrorListener);
        } catch (Exception e) {
            e.printStackTrace();
            if (errorListener != null) {
                String message = e.getMessage();
                errorListener.onErrorResponse(new VolleyError(message));
            }
        }

    }

    /**
     * Puts a static speaker image back on a voice button through runOnUiThread; a null button, as
     * before the first playback, changes nothing.
     */
    private void resetPlayIcon(final ImageButton button, final int isCome) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (button != null) {
                        button.clearAnimation();
                        // is_come equal to 1 selects the black icon and any other value the white
                        // one; the catch below makes the same choice.
                        if (DateUtil2.toText(isCome).equals("1")) {
                            button.setImageResource(R.drawable.sound_black3);
                        } else {
                            button.setImageResource(R.drawable.sound_white3);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (DateUtil2.toText(isCome).equals("1")) {
                        button.setImageResource(R.drawable.sound_black3);
                    } else {
                        button.setImageResource(R.drawable.sound_white3);
                    }
                }
            }
        });

    }

    /**
     * Inserts and shows the message only when messageDao reports the id made from tempMessageId as
     * available; tempMessageId holds the id of the most recently built message.
     */
    private void saveMessage(LBS_Message message) {
        if (message != null && messageDao.isMessageIdAvailable(ChatToChildDetailActivity.this, DateUtil2.toText(tempMessageId))) {
            messageDao.insertMessage(ChatToChildDetailActivity.this, message);
            appendMessage(message);
        }
    }


    private void prepareMediaPlayer(final ImageButton button, final int isCome) {
        // Any earlier player is reset and released first, so only one player exists at a time.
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
                resetPlayIcon(button, isCome);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener; the icon is reset once either way.
                return true;
            }
        });

        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.logInfo("mfok");
                System.out.println("播放完成voiceButton：" + button);
                resetPlayIcon(button, isCome);
            }
        });

    }

    /**
     * The adapter calls this when a voice message is tapped.
     */
    protected ChatMessageAdapter.VoicePlayListener voicePlayListener = new ChatMessageAdapter.VoicePlayListener() {

        @Override
        public void onPlayVoice(LBS_Message message, ImageButton button, ImageView imageCollectView) {
            Logger.logInfo("start play music................");
            playVoice(message, button, imageCollectView);
        }
    };

    /**
     * Replaces audio_length with the label AudioDurationUtil builds from audio_path; messages
     * without audio keep their current audio_length.
     */
    private void computeAudioLength(LBS_Message message) {
        if (!TextUtils.isEmpty(message.audio_path)) {
            String voiceLen = AudioDurationUtil.formatDurationLabel(this, message.audio_path);
            Log.e(TAG, "dealMedia>>voiceLen= " + voiceLen + ",audio_path= " + message.audio_path);
            message.audio_length = voiceLen;
        }
    }


    /**
     * The message is shown and sent only after the database insert succeeds, so every message on
     * screen or sent has a stored row; on failure the input text is kept.
     */
    private void sendContent(String content, String audioPath) {
        sendStartTime = System.currentTimeMillis();
        Logger.logInfo("开始创建消息:" + DateUtils2.formatTime(sendStartTime));
        LBS_Message message = buildMessage(content, audioPath);
        boolean dbRs = messageDao.insertMessage(this, message);
        if (dbRs) {
            inputEditText.setText("");
            appendMessage(message);
            sendMessage(message);
        } else {
            showToast("消息存储失败");
        }
    }

    /**
     * message_type comes from the messageType field, so the caller must set it first: 1 from the
     * send button, 3 after a recording stops.
     */
    private LBS_Message buildMessage(String content, String audioPath) {
        LBS_Message message = new LBS_Message();
        message.card_id = cardId;
        message.card_type = cardType + "";
        message.message_type = messageType;
        // is_come 0 marks the message as outgoing; the play icon and animation code use this to
        // pick the right-side images.
        message.is_come = 0;
        message.send_state = Level.LEVEL_0;
        message.is_read = 1;// 默认已读
        if (!TextUtils.isEmpty(content)) {
            message.content = content;
        }
        if (!TextUtils.isEmpty(audioPath)) {
            message.audio_path = audioPath;
            lastAudioPath = audioPath;
        }
        // A time-based local id. It is kept in tempMessageId for saveMessage and stored as text in
        // message_id, the key later passed to updateSendState.
        tempMessageId = (int) -System.currentTimeMillis();
        message.created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Long(System.currentTimeMillis()));
        message.message_id = DateUtil2.toText(tempMessageId);

        return message;
    }


    /**
     * 播放铃声
     */
    private void playRingtone() {
        // 播放提示声音（android默认消息铃声）
        Uri ringtoneUri = getRingtoneUri();
        // MediaPlayer.create returns null when the player cannot be made; with no notification
        // sound or no player, nothing plays.
        MediaPlayer ringtonePlayer = ringtoneUri == null ? null : MediaPlayer.create(this, ringtoneUri);
        if (ringtonePlayer == null) {
            return;
        }
        ringtonePlayer.setLooping(false);
        // The player is only a local, so it releases itself once the sound ends.
        ringtonePlayer.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        // Exceptions from prepare are only logged, and start is still called.
        try {
            ringtonePlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ringtonePlayer.start();
    }

    /**
     * True only when send_state equals Level.LEVEL_2, the failure state the send error paths set.
     */
    private boolean isSendFailed(LBS_Message message) {
        boolean sendStatus = false;
        if (Level.LEVEL_2.equals(message.send_state)) {
            sendStatus = true;
        }
        return sendStatus;
    }


    /**
     * 获得系统提示声音的Uri
     */
    private Uri getRingtoneUri() {
        // Reads the device's current default notification sound; null means none is set.
        return RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * 发送语音消息到服务端
     */
    private void postVoiceMessage(final LBS_Message message) {
        // Posts the uploaded clip's rewritten path as voiceUrl, with the card, user and current
        // user's mobile, through LbsHttpClient.clearAlarms.
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("cardId", cardId);
        params.put("userId", userId);
        params.put("voiceUrl", message.audio_path);
        // voiceType is always sent as "1".
        params.put("voiceType", "1");
        params.put("mobile", mobile);
        // Success sets LEVEL_1 in memory and in the database.
        Listener<ResultBean> listener1 = (Listener<ResultBean>) new Listener<ResultBean>() {
            @Override
            public void onResponse(ResultBean response) {
                message.send_state = Level.LEVEL_1;
                messageDao.updateSendState(ChatToChildDetailActivity.this, message.message_id, Level.LEVEL_1 + "");
                chatAdapter.notifyDataSetChanged();
                if (response != null) {
                    // The success toast needs a non-null response, but the state changes above run
                    // either way.
                    showToast("发送成功", 0);
                }
            }
        };
        // Same failure handling as in sendMessage: toast, remove and re-append with LEVEL_2, then
        // write LEVEL_2 to the database.
        ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = new ErrorMessageHelper().getErrorMessage(getContext(), error);
                errorMessage = getString(R.string.send_failure_tip) + ":" + errorMessage;
                showToast(errorMessage);
                if (message != null) {
                    if (messages != null) {
                        messages.remove(message);
                    }
                    // 改变发送状态为failure，并显示在消息列表中
                    message.send_state = Level.LEVEL_2;
                    appendMessage(message);
                    // 更改db中的前消息的状态为failure
                    messageDao.updateSendState(ChatToChildDetailActivity.this, message.message_id, Level.LEVEL_2 + "");
                }
            }
        };
        LbsHttpClient.getInstance().clearAlarms(context, params, listener1, errorListener);
    }

    /**
     * Starts a background page load; when cardId is empty nothing loads.
     */
    private void loadHistory() {
        if (!TextUtils.isEmpty(cardId)) {
            new LoadHistoryTask(cardId).execute();
        }
    }

    /**
     * Reads one page of stored messages for a card off the UI thread and hands it to
     * onHistoryLoaded on the UI thread.
     */
    protected class LoadHistoryTask extends FixedAsyncTask<String, Void, List<LBS_Message>> {

        private String cardId;

        public LoadHistoryTask(String cardId) {
            this.cardId = cardId;
        }

        @Override
        protected List<LBS_Message> doInBackground(String... arg0) {
            List<LBS_Message> messages = null;
            try {
                // Passes the number of messages already in the activity's list and a page size of
                // 10, so each run continues after what is already shown.
                messages = messageDao.queryMessages(ChatToChildDetailActivity.this, cardId,
                        ChatToChildDetailActivity.this.messages.size(), 10);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null when the query throws; onHistoryLoaded treats that as the end of history.
            return messages;
        }

        @Override
        protected void onPostExecute(List<LBS_Message> messages) {
            onHistoryLoaded(messages);
        }
    }

    /**
     * 发送文本消息到服务端
     */
    private void postTextMessage(final LBS_Message message) {
        // Posts the message content with the card, user and mobile through
        // LbsHttpClient.setSchTimeForbid; success sets LEVEL_1 and failure sets LEVEL_2, as for
        // voice.
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("cardId", cardId);
        params.put("userId", userId);
        params.put("content", message.content);
        params.put("mobile", mobile);
        Listener<ResultBean> listener1 = (Listener<ResultBean>) new Listener<ResultBean>() {
            @Override
            public void onResponse(ResultBean response) {
                message.send_state = Level.LEVEL_1;
                messageDao.updateSendState(ChatToChildDetailActivity.this, message.message_id, Level.LEVEL_1 + "");
                chatAdapter.notifyDataSetChanged();
                if (response != null) {
                    showToast("发送成功", 0);
                }
            }
        };
        ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = new ErrorMessageHelper().getErrorMessage(getContext(), error);
                errorMessage = getString(R.string.send_failure_tip) + ":" + errorMessage;
                showToast(errorMessage);
                if (message != null) {
                    if (messages != null) {
                        messages.remove(message);
                    }
                    // 改变发送状态为failure，并显示在消息列表中
                    message.send_state = Level.LEVEL_2;
                    appendMessage(message);
                    // 更改db中的前消息的状态为failure
                    messageDao.updateSendState(ChatToChildDetailActivity.this, message.message_id, Level.LEVEL_2 + "");
                }
            }
        };
        // Both callbacks close over this message object, so the state they set is the one the
        // adapter draws.
        LbsHttpClient.getInstance().setSchTimeForbid(context, params, listener1, errorListener);
    }

    /**
     * 将消息在界面上显示
     */
    private void appendMessage(LBS_Message message) {
        // The contains check relies on LBS_Message equality and keeps one list entry per message.
        if (messages != null && !messages.contains(message)) {
            messages.add(message);
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 初始化View
     */
    private void initViews() {
        (findViewById(R.id.image_btn_left)).setVisibility(View.VISIBLE);
        // The keyboard is hidden before finishing so it does not stay open over the previous
        // screen.
        findViewById(R.id.image_btn_left).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });
        // The chat list and its adapter are set up before the input controls.
        initChatList();
        ((TextView) findViewById(R.id.title)).setText(student.getCardname());
        voiceButton = (Button) findViewById(R.id.img_btn_voice);
        inputEditText = (EditText) findViewById(R.id.et_msg);
        // Limits typed input to 500 characters.
        inputEditText.addTextChangedListener(lengthLimitWatcher);
        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is trimmed, and whitespace-only input is rejected with a toast;
                // messageType is set to 1 before sendTextMessage builds the message.
                if (!DateUtil2.toText(inputEditText.getText()).trim().equals("")) {
                    // 1-文本消息
                    messageType = 1;
                    sendTextMessage(inputEditText.getText().toString().trim());
                } else {
                    Toast.makeText(ChatToChildDetailActivity.this, "消息不能为空", Toast.LENGTH_SHORT).show();
                }
            }
        });
        keyboardButton = (ImageButton) findViewById(R.id.btn_keyboard);
        voiceToggleButton = (ImageButton) findViewById(R.id.btn_voice);
        // Switches to voice mode: the keyboard, text field and send button are hidden and the
        // hold-to-talk button is shown.
        voiceToggleButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                voiceToggleButton.setVisibility(View.GONE);
                keyboardButton.setVisibility(View.VISIBLE);
                inputEditText.setVisibility(View.GONE);
                voiceButton.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);
            }
        });
        // Switches back to text mode and focuses the field with the keyboard open.
        keyboardButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                keyboardButton.setVisibility(View.GONE);
                voiceToggleButton.setVisibility(View.VISIBLE);
                voiceButton.setVisibility(View.GONE);
                inputEditText.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                inputEditText.requestFocus();
                showKeyboard(inputEditText);
            }
        });
        voiceButton = (Button) findViewById(R.id.img_btn_voice);
        // Checks the recording permissions on every touch event; only when they are all granted
        // does a press start the 500 ms start delay.
        voiceButton.setOnTouchListener(new OnTouchListener() {

            private float startY;
            private boolean cancelled;
            // Written by the permission request's callback and returned to the touch system.
            private boolean permissionGranted = false;
            private long touchTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event);
            }

            private boolean handleTouch(MotionEvent event) {
                // Reset on every event, so the value returned below is false unless the request
                // callback has already set it.
                permissionGranted = false;
                RxPermissions rxPermissions = RxPermissions.getInstance(getContext());
                String[] permissions = Permissions.AUDIO_RECORD_PERMISSIONS;
                boolean isAllowPermission = true;
                // Any permission in AUDIO_RECORD_PERMISSIONS that is not granted marks the check
                // as failed.
                for (String p : permissions) {
                    //判断是否已经授权
                    if (!rxPermissions.hasPermission_(p)) {
                        isAllowPermission = false;
                    }
                }
                // A press without permission asks for them instead of recording; the other events
                // of that gesture still go to handleTouchAction.
                if (!isAllowPermission && event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A second press within 800 ms of the last request returns without asking
                    // again.
                    if (isQuickTap()) {
                        return permissionGranted;
                    }
                    touchTime = System.currentTimeMillis();
                    requestRecordPermissions();
                } else {
                    return handleTouchAction(event);
                }
                return permissionGranted;
            }

            /**
             * 请求 语音录制权限
             */
            private void requestRecordPermissions() {
                // The user's answer is logged, a toast explains a refusal, and the result is
                // stored in permissionGranted.
                RxPermissions.getInstance(getContext()).request(Permissions.AUDIO_RECORD_PERMISSIONS).subscribe(new Action1() {
                    public void onResult(Boolean granted) {
                        if (granted) {
                            LogUtil.d("所有权限允许");
                        } else {
                            LogUtil.e("部分权限拒绝");
                            ChatToChildDetailActivity.this.showToast(R.string.permission_record_refuse_for_send);
                        }
                        permissionGranted = granted;
                    }

                    @Override
                    public void call(Object o) {
                        onResult((Boolean) o);
                    }
                });
            }

            // A press arms recording, a move switches the cancel tip and flag, and a release sends
            // message 2 with the flag.
            private boolean handleTouchAction(MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cancelled = false;
                        cancelSend = false;
                        startY = event.getY();
                        voiceButton.setBackgroundResource(R.drawable.btn_speak_pressed);
                        voiceButton.setText(R.string.release_to_cancle);
                        voiceButton.setTextColor(getContext().getResources().getColor(com.valrivel.common.R.color.white));
                        pressStartTime = System.currentTimeMillis();
                        // Recording only starts if no release arrives within 500 ms; stopRecording
                        // removes this message otherwise.
                        handler.sendEmptyMessageDelayed(0, LONG_PRESS_DELAY_MS);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Press at y=400 and move to 330: 330 - 400 = -70, which is <= -60, so the
                        // tip turns red and the release will cancel; moving back to 360 gives -40
                        // and clears it.
                        if (event.getY() - startY <= -60) {
                            if (voiceTipView != null) {
                                voiceTipView.setTextColor(getContext().getResources().getColor(R.color.red));
                                voiceTipView.setText("松开手指，取消发送");
                                cancelled = true;
                            }
                        } else {
                            if (voiceTipView != null) {
                                voiceTipView.setTextColor(getContext().getResources().getColor(com.valrivel.common.R.color.white));
                                voiceTipView.setText("手指上滑，取消发送");
                                cancelled = false;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The boolean is boxed into msg.obj, and case 2 unboxes it as stopOnly.
                        handler.obtainMessage(2, cancelled).sendToTarget();
                        break;
                }
                // Returning false leaves the event unconsumed, so the button's own press handling
                // still runs.
                return false;
            }

            // touchTime starts at 0, so the first press gives a very large elapsed time and false;
            // a press 300 ms after the last request gives true.
            public boolean isQuickTap() {
                int tapTimeout = 800;
                long elapsed = System.currentTimeMillis() - touchTime;
                if (0 < elapsed && elapsed < tapTimeout) {
                    return true;
                }
                return false;
            }
        });

    }

    private void initChatList() {

        // PULL_FROM_START means pulling down at the top calls onRefresh, which loads the next page
        // of older messages.
        refreshList = (PullToRefreshListView) findViewById(R.id.chattochild_list);
        refreshList.setMode(Mode.PULL_FROM_START);
        refreshList.setOnRefreshListener(this);
        chatListView = refreshList.getRefreshableView();
        // Keeps the newest message in view whenever the list data changes.
        chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        OnScrollListener onScrollListener = new OnScrollListener() {

            int firstVisibleItem;

            /**
             * 监听列表的滚动状态
             */
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Logger.logDebug("onScrollStateChanged scrollState =" + scrollState);
                // During a drag or fling with the last row visible, noMoreHistory becomes true;
                // any other state, including idle, sets it to false.
                if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        noMoreHistory = true;
                    }
                } else {
                    noMoreHistory = false;
                }
            }

            /**
             * 监听列表的滚动
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Logger.logDebug("onScroll firstVisibleItem =" + firstVisibleItem + " visibleItemCount=" + visibleItemCount
                        + " totalItemCount=" + totalItemCount);
                // Bottom scrolling is turned off while a refresh runs, so prepending older
                // messages does not jump the list to the end.
                if (refreshList.isRefreshing()) {
                    chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                } else {
                    chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
                this.firstVisibleItem = firstVisibleItem;
            }
        };
        @SuppressWarnings("deprecation") GestureDetector gesture = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

            private float lastY;
            private float lastX;

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (distanceY <= SWIPE_THRESHOLD && noMoreHistory) {
                    inputEditText.requestFocus();
                    showKeyboard(inputEditText);
                } else {
                    hideKeyboard();
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (velocityY <= SWIPE_THRESHOLD && noMoreHistory) {
                    inputEditText.requestFocus();
                    showKeyboard(inputEditText);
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

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Image loading is not paused on scroll or fling, and scroll events are passed on to
        // onScrollListener.
        chatListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false, onScrollListener));

        chatListView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the keyboard; returning false lets the list still
                // scroll.
                hideKeyboard();
                return false;
            }
        });
        // The adapter is given the same list object, so changes to messages followed by
        // notifyDataSetChanged are what it shows.
        chatAdapter = new ChatMessageAdapter(this, messages, voicePlayListener);
        chatListView.setAdapter(chatAdapter);
    }

    /**
     * Exceptions here are ignored, so a missing window or service only leaves the keyboard as it
     * was.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {

        }
    }

    /**
     * 开始录音
     */
    private void startRecording() {
        // Run by handler message 0 after a long enough press; any failure releases the recorder
        // and no recording is under way.
        try {
            // Any clip that is playing is stopped so playback and recording do not overlap.
            stopPlayback();

            // Without mounted external storage, a toast shows and no file or recorder is made.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                showToast(R.string.no_sdcard);
                return;
            }

            ActivityHelper.prepareRecordingFocus((Activity) getContext(), RECORD_START_DELAY_MS);

            // The file is named by the current time in milliseconds with an .amr suffix, so each
            // recording gets a new file.
            recordFile = FileUtils.getOrCreateExternalFile("/unxin/audio/", System.currentTimeMillis() + ".amr");

            // MediaRecorder requires this order: source, output format, encoder, output file,
            // prepare, then start.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            showToast(R.string.record_begin);
            // Schedules the 180 second limit; stopRecording removes it if the user releases first.
            handler.sendEmptyMessageDelayed(3, MAX_RECORD_DURATION_MS);

            showRecordDialog();
            // The first level poll; pollAmplitude schedules each one after it.
            handler.sendEmptyMessageDelayed(1, AMPLITUDE_POLL_INTERVAL_MS);

        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
        }
    }

    /**
     * The field is set to null after release, so repeated calls and the null checks in
     * stopRecording stay correct.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * 显示录音波纹的Dialog
     */
    private void showRecordDialog() {
        // A new dialog is made for each recording; voiceTipView and amplitudeIcon are pointed into
        // it for the move handling and the level images.
        recordDialog = new Dialog(this, R.style.DialogStyle);
        recordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        recordDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View v = View.inflate(getContext(), R.layout.my_dialog, null);
        // The tip is replaced on each recording and is not reset to null on stop.
        voiceTipView = (TextView) v.findViewById(R.id.voicetip);
        recordDialog.setContentView(v);
        recordDialog.setCanceledOnTouchOutside(false);
        amplitudeIcon = (ImageView) recordDialog.findViewById(R.id.dialog_img);
        recordDialog.show();
    }

    /**
     * 停止播放
     */
    private void stopPlayback() {
        // The last played button's icon is reset even when nothing is playing.
        resetPlayIcon(playingButton, playingIsCome);
        // Only a player that is playing is stopped and released here; prepareMediaPlayer releases
        // any other leftover player.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            Logger.logInfo("stop play...");
        }
    }

    /**
     * Swaps the button's image for a left or right animated drawable by is_come and starts it on
     * the UI thread; resetPlayIcon later replaces it.
     */
    protected void startPlayAnimation(final ImageButton button, final int isCome) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (DateUtil2.toText(isCome).equals("1")) {
                    button.setImageResource(R.drawable.voice_play_bg_left);
                } else {
                    button.setImageResource(R.drawable.voice_play_bg_right);
                }
                // The cast needs voice_play_bg_left and voice_play_bg_right to be animation-list
                // drawables.
                AnimationDrawable animationDrawable = (AnimationDrawable) button.getDrawable();
                animationDrawable.start();
            }
        });
    }


    /**
     * Plays one voice message's audio_path with a new player and animates its button; an empty
     * path does nothing, and any exception resets this button's icon.
     */
    protected void playVoice(final LBS_Message message, final ImageButton button, ImageView v) {
        try {
            final String audioPath = message.audio_path;
            if (!TextUtils.isEmpty(audioPath)) {
                // The icon of whichever clip played last goes back to static before the new one
                // starts.
                resetPlayIcon(playingButton, playingIsCome);

                System.out.println("play voiceButton:" + button);

                if (v != null) {
                    v.setVisibility(View.GONE);
                }

                // Set up on the UI thread like every other use of the player; prepareAsync does
                // not block, and playback starts once the player is prepared.
                stopPlayback();
                // The new player's error and completion listeners reset this button's icon with
                // this message's is_come.
                prepareMediaPlayer(button, message.is_come);
                startPlayAnimation(button, message.is_come);
                Logger.logInfo("url:" + audioPath);
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mediaPlayer.prepareAsync();

                // Remembered so the next playback, or a recording, can reset this button's icon.
                playingButton = button;
                playingIsCome = message.is_come;
            }

        } catch (Exception e) {
            e.printStackTrace();
            resetPlayIcon(button, message.is_come);
        }
    }


    /**
     * Called with the message being sent and the message returned by the upload. Unless the first
     * is marked failed, it is taken out of the list, and the second is given its length label,
     * marked outgoing, read and sent, then saved and shown.
     */
    public void onSendFinished(LBS_Message deliverMsg, LBS_Message message) {
        try {
            if (deliverMsg != null) {
                // The pending copy is taken out of the list and added back below with state
                // LEVEL_1.
                if (!isSendFailed(deliverMsg)) {
                    if (messages != null) {
                        messages.remove(deliverMsg);
                    }
                }
            }
            // Fills audio_length from audio_path, which by this point holds the rewritten upload
            // path.
            computeAudioLength(message);
            message.is_come = 0;
            message.is_read = 1;// 默认已读
            message.send_state = Level.LEVEL_1;
            // saveMessage adds the message only when its id is available; appendMessage then adds
            // it if saveMessage did not, and the contains check stops a second entry.
            saveMessage(message);
            appendMessage(message);
            long endTime = System.currentTimeMillis();
            Logger.logInfo("消息发送结束:" + DateUtils2.formatTime(endTime) + "[耗时：" + (endTime - sendStartTime) + "豪秒]");
        } catch (NullPointerException e1) {
            showToast(e1.getMessage());
        } catch (Exception e2) {
            showToast("发送失败");
        }
    }

    protected void sendTextMessage(String textContent) {
        sendContent(textContent, null);
    }

    /**
     * Puts a loaded page at the front of the list and ends the refresh indicator; empty or null
     * pages change the list not at all.
     */
    public void onHistoryLoaded(List<LBS_Message> messages) {
        try {
            refreshList.onRefreshComplete();
            if (messages != null && messages.size() != 0) {
                this.messages.addAll(0, messages);
                chatAdapter.notifyDataSetChanged();
                // With 25 messages shown and 10 loaded, the list becomes 35 and selection 10 is
                // the message that was at the top before, so the view does not jump.
                chatListView.setSelection(messages.size());
            }
            // The query asks for 10, so a shorter page or a null result means the oldest stored
            // message has been reached.
            if (messages == null || messages.size() < 10) {
                noMoreHistory = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the last peak level to one of 14 images rising with loudness: 150 gives
     * record_animate_01, 350 gives 02, 9000 gives 08 and 30000 gives 14.
     */
    void updateAmplitudeIcon() {
        if (maxAmplitude < 200.0) {
            amplitudeIcon.setImageResource(R.drawable.record_animate_01);
        } else if (maxAmplitude > 200.0 && maxAmplitude < 400) {
            amplitudeIcon.setImageResource(R.drawable.record_animate_02);
        } else if (maxAmplitude > 400.0 && maxAmplitude < 800) {
            amplitudeIcon.setImageResource(R.drawable.record_animate_03);
        } else if (maxAmplitude > 800.0 && maxAmplitude < 1600) {
            amplitudeIcon.setImageResource(R.drawable.record_animate_04);
        } else if (maxAmplitude > 1600.0 && maxAmplitude < 3200) {
            amplitudeIcon.setImageResource(R.drawable.record_animate_05);
        } else if (maxAmplitude > 3200.0 && maxAmplitude < 5000) {
            amplitudeIcon.setImageResource(R.drawable.record_animate_06);
        } else if (maxAmplitude > 5000.0 && maxAmplitude < 7000) {
            amplitudeIcon.setImageResource(R.drawable.record_animate_07);
        } else if (maxAmplitude > 7000.0 && maxAmplitude < 10000) {
            amplitudeIcon.setImageResource(R.drawable.record_animate_08);
        } else if (maxAmplitude > 10000.0 && maxAmplitude < 14000) {
            amplitudeIcon.setImageResource(R.drawable.record_animate_09);
        } else if (maxAmplitude > 14000.0 && maxAmplitude < 17000) {
            amplitudeIcon.setImageResource(R.drawable.record_animate_10);
        } else if (maxAmplitude > 17000.0 && maxAmplitude < 20000) {
            amplitudeIcon.setImageResource(R.drawable.record_animate_11);
        } else if (maxAmplitude > 20000.0 && maxAmplitude < 24000) {
            amplitudeIcon.setImageResource(R.drawable.record_animate_12);
        } else if (maxAmplitude > 24000.0 && maxAmplitude < 28000) {
            amplitudeIcon.setImageResource(R.drawable.record_animate_13);
        } else if (maxAmplitude > 28000.0) {
            amplitudeIcon.setImageResource(R.drawable.record_animate_14);
        }
    }

    /**
     * 发送语音消息
     */
    public void sendVoiceMessage(String audioPath) {
        // Builds, stores, shows and sends a message with only this audio path.
        sendContent(null, audioPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_chattochild_detail);
        this.context = this;
        messageDao = new MessageDbHelper(context);
        Intent intent = getIntent();
        // The intent must carry a PingAnTongUserTable under "student"; its card id, card type and
        // user id are read at once.
        this.student = (PingAnTongUserTable) intent.getSerializableExtra("student");
        cardId = student.getCardid();
        cardType = student.getCardtype();
        userId = student.getUserId();
        // The current user's mobile is sent with every text and voice post.
        mobile = UserDbUtil.getCurrentUser(getContext()).getMobile();
        initViews();

        try {
            // The receiver listens for one action string; a failure to register is only logged,
            // and history still loads.
            registerReceiver(dbChangedReceiver, new IntentFilter("com.meijiale.macyandlarry.activity.CHATTOCHILD"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Loads the first page of history.
        loadHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(dbChangedReceiver);
        // Removes every pending recording, poll and time-limit message so none runs after the
        // activity is gone, then frees the recorder and player.
        handler.removeCallbacksAndMessages(null);
        releaseRecorder();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-to-refresh loads the next older page after the messages already shown.
        loadHistory();
    }

}
