/*
 * Turns press-and-hold on an anchor view into a voice recording delivered as an AttachDescription.
 * TouchHandler first checks the audio permissions and, if they are missing, requests them on a
 * press. Once they are held, a press schedules MSG_START after 500 ms, and a release or cancel
 * posts MSG_STOP. The Handler runs these messages in order on the creating thread: MSG_START opens
 * a timestamped file and starts the AMR or WAV recorder chosen by recordMode. MSG_STOP, or
 * MSG_MAX_DURATION after 180 s, stops it, measures the file and passes the result to
 * RecordResultCallback.
 */
package com.ralnodor.hdketang.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.constant.Permissions;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.util.audio.AmrRecorder;
import com.ralnodor.hdketang.util.audio.WavRecorder;
import com.valrivel.common.permission.RxPermissions;
import com.valrivel.common.utils.LogUtil;

import java.io.File;

import rx.functions.Action1;

public class RecordTouchController {

    /**
     * Delay, in ms after recording starts, at which MSG_MAX_DURATION ends the recording. 180000 ms
     * matches the 180'' ceiling in AudioDurationUtil.
     */
    public final static long maxRecordDurationMs = 180000;
    /**
     * Used as the vibration length when recording starts, not as a delay.
     */
    private static final long startDelayMs = 300;

    /**
     * How long the finger must stay down before MSG_START fires. Releasing earlier removes the
     * pending start.
     */
    private static final long touchHoldDelayMs = 500;

    private static final long recordCheckIntervalMs = 1000;

    private static final long pollIntervalMs = 100;
    /**
     * A clip whose duration, as measured by MediaPlayer, is under this is rejected as too short.
     */
    private static final long minValidDurationMs = 1000;
    private TextView statusText;
    private View anchorView;
    private ImageView volumeIcon;
    private Dialog dialog;
    private Context context;
    private File recordFile;

    private static final int maxAttachmentCount = 3;

    private final int MSG_START = 0;
    private final int MSG_POLL_VOLUME = 1;
    private final int MSG_STOP = 2;
    private final int MSG_MAX_DURATION = 3;
    private final int MSG_MAX_ATTACHMENTS = 9;
    private final int MSG_RESERVED = 5;

    private RecordResultCallback callback;
    private boolean permissionGranted;
    private RecordStateListener stateListener;

    /**
     * Static, so every controller shares it. It is read by updateVolumeIcon.
     */
    private static double currentVolume = 0.0;

    /**
     * Set when a max-duration clip is delivered, so the release that follows does not also show a
     * too-short toast. Cleared on each press.
     */
    private boolean attachmentSent = false;

    /**
     * This constructor leaves callback null. setResultCallback must be called before the first
     * permitted press, because ACTION_DOWN calls the callback without a check.
     */
    public RecordTouchController(Context context, View acnhorView) {
        this.context = context;
        this.anchorView = acnhorView;
        anchorView.setOnTouchListener(new TouchHandler());
    }

    public RecordTouchController(Context context, View anchorView, RecordResultCallback callback) {
        this.context = context;
        this.anchorView = anchorView;
        this.callback = callback;
        anchorView.setOnTouchListener(new TouchHandler());
    }

    private class TouchHandler implements View.OnTouchListener {

        /**
         * Runs for every touch event. When audio permission is missing, a press triggers a
         * permission request instead of a recording. All other events, and every event once
         * permission is held, go to handleTouchAction. The return value is permissionGranted,
         * which is cleared at the start of each event and set only by the request result.
         */
        private boolean handleTouch(MotionEvent event) {
            permissionGranted = false;
            boolean hasPermission = true;
            RxPermissions rxPermissions = RxPermissions.getInstance(context);
            for (String permission : Permissions.AUDIO_RECORD_PERMISSIONS) {
                if (!rxPermissions.hasPermission_(permission)) {
                    hasPermission = false;
                }
            }
            if (!hasPermission && event.getAction() == MotionEvent.ACTION_DOWN) {
                if (isShortPress()) {
                    return permissionGranted;
                }
                // Recorded so that isShortPress can suppress a second request within 800 ms.
                pressStartTime = System.currentTimeMillis();
                requestPermissions();
            } else {
                handleTouchAction(event);
            }
            return permissionGranted;
        }

        private long pressStartTime;
        private float downY;
        /**
         * Passed as the cancel flag on release and reset to false on each press.
         */
        private boolean cancelled;

        private void requestPermissions() {
            final Context context2 = context;
            RxPermissions.getInstance(context2).request(Permissions.AUDIO_RECORD_PERMISSIONS).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean isAllowed) {
                    if (isAllowed) {
                        LogUtil.d("所有权限允许");
                    } else {
                        LogUtil.e("部分权限拒绝");
                        showToastResource(R.string.permission_record_refuse_for_send);
                    }
                    permissionGranted = isAllowed;
                }
            });
        }

        private boolean handleTouchAction(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cancelled = false;
                    attachmentSent = false;
                    downY = event.getY();
                    callback.onRecordBegin();
                    // Recording starts only if the finger is still down after 500 ms. An earlier
                    // ACTION_UP posts MSG_STOP, whose handler removes this pending message.
                    handler.sendEmptyMessageDelayed(MSG_START, touchHoldDelayMs);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    handler.obtainMessage(MSG_STOP, cancelled).sendToTarget();
                    // stateListener must be set before the first release, because it is called
                    // without a null check.
                    stateListener.onRecordStop();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A system cancel always discards the recording, whatever the cancelled flag
                    // holds.
                    handler.obtainMessage(MSG_STOP, true).sendToTarget();
                    stateListener.onRecordStop();
                    break;
                default:
                    break;
            }
            return false;
        }


        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return handleTouch(event);
        }

        // 距上次按下不足800毫秒视为短按
        public boolean isShortPress() {
            // Example: a request at t=1000 ms followed by a press at t=1500 ms gives 500, which is
            // under 800, so no new request is made. pressStartTime starts at 0, so the first press
            // is never treated as short.
            long pressTime2 = System.currentTimeMillis();
            boolean changed = 0 < (pressTime2 - pressStartTime)
                    && (pressTime2 - pressStartTime) < 800;
            if (changed) {
                return true;
            }
            return false;
        }

    }

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that creates the
     * controller. Start, stop and timeout steps all run there, in posting order.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_POLL_VOLUME:
                    break;

                case MSG_START:
                    startRecording();
                    break;

                case MSG_STOP:
                    // obj is the Boolean cancel flag posted by the touch handler or by
                    // stopRecording.
                    handleRecordEnd((Boolean) message.obj, false);
                    break;

                case MSG_MAX_DURATION:
                    showToast("最大录音时间到");
                    // Ends the recording as a non-cancel with maxTime set, so the clip is
                    // delivered even though the finger is still down.
                    handleRecordEnd(false, true);
                    break;
                case MSG_RESERVED:

                    break;
                case MSG_MAX_ATTACHMENTS:
                    handler.removeMessages(MSG_MAX_ATTACHMENTS);
                    // obj must be a Boolean, because it is unboxed directly. A value of true shows
                    // the three-attachment limit toast.
                    if ((boolean) message.obj) {
                        Logger.logDebug("最大附件数量");
                        showToast("最多3个附件");
                    }
                    break;
                default:
                    break;
            }

        }

        // First removes every pending start, poll, stop and timeout message, so a late MSG_START
        // cannot begin a new recording after the release. It then stops the recorder for the
        // current mode. The saved file is measured next: 0 ms is reported as a blocked microphone,
        // under 1000 ms as too short, and any other length goes to the callback as an attachment
        // of type "1002". recordFile is cleared in finally whatever the outcome.
        private void handleRecordEnd(boolean cancel, boolean maxTime) {
            try {
                handler.removeMessages(MSG_START);
                handler.removeMessages(MSG_POLL_VOLUME);
                handler.removeMessages(MSG_STOP);
                handler.removeMessages(MSG_MAX_DURATION);
                callback.onRecordEnding();
                switch (recordMode) {
                    case 0:
                        AmrRecorder.getInstance().stopRecord();
                        break;
                    case 1:
                        WavRecorder.getInstance().stopRecord();
                        break;
                }
                if (cancel) {
                    return;
                }
                // A null file means MSG_START never ran, for example on a press shorter than 500
                // ms. It can also mean the max-duration path has already delivered the file.
                if (recordFile == null) {
                    if (!attachmentSent) {
                        showToastResource(R.string.record_time_too_short);
                    }
                    return;
                }
                // The duration comes from the written file, not from elapsed time. For example, a
                // 2500 ms clip is delivered with duration "2".
                int duration = AudioDurationUtil.getAudioDuration(context, recordFile.getAbsolutePath());
                Log.e("MediaRecorderUtil", "duration:" + duration);
                boolean isTooShort = duration < minValidDurationMs;
                if (duration == 0) {
                    showToastResource(R.string.record_permission_prohibit);
                } else {
                    if (isTooShort) {
                        showToastResource(R.string.record_time_too_short);
                    } else {
                        if (maxTime) {
                            // Marks the clip as delivered, so the MSG_STOP from the later release,
                            // which finds recordFile null, stays silent.
                            attachmentSent = true;
                            AttachDescription attach = new AttachDescription();
                            attach.type = "1002";
                            attach.source_url = recordFile.getAbsolutePath();
                            attach.duration = AudioDurationUtil.formatDurationSeconds(duration);
                            callback.onAttachmentReady(attach);
                        } else if (!cancel) {
                            if (!attachmentSent) {
                                attachmentSent = false;
                                AttachDescription attach = new AttachDescription();
                                attach.type = "1002";
                                attach.source_url = recordFile.getAbsolutePath();
                                attach.duration = AudioDurationUtil.formatDurationSeconds(duration);
                                callback.onAttachmentReady(attach);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToastResource(R.string.record_failure);
            } finally {
                recordFile = null;
            }
        }
    };

    private int recordMode = 0;

    /**
     * Requires mounted external storage and a context that is an Activity, because of the cast for
     * vibrate. The file name is the current time in milliseconds with an .amr or .wav extension. A
     * recordMode other than 0 or 1 leaves recordFile unset, so the end step reports the clip as
     * too short.
     */
    private void startRecording() {
        try {
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                showToastResource(R.string.no_sdcard);
                return;
            }
            ActivityHelper.vibrate((Activity) context, startDelayMs);
            switch (recordMode) {
                case 0:
                    recordFile = FileUtils.getOrCreateExternalFile("/unxin/audio/", System.currentTimeMillis() + ".amr");
                    AmrRecorder.getInstance().startRecord(recordFile.getAbsolutePath());
                    break;
                case 1:
                    recordFile = FileUtils.getOrCreateExternalFile("/unxin/audio/", System.currentTimeMillis() + ".wav");
                    WavRecorder.getInstance().startRecord(recordFile.getAbsolutePath());
                    break;
            }
            showToastResource(R.string.record_begin);
            // The timeout counts from here, so an uninterrupted clip ends 180 s after recording
            // starts, which is 180.5 s after the press.
            handler.sendEmptyMessageDelayed(RecordTouchController.this.MSG_MAX_DURATION,
                    maxRecordDurationMs);
            handler.sendEmptyMessageDelayed(RecordTouchController.this.MSG_POLL_VOLUME,
                    pollIntervalMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps currentVolume to one of 14 frames using rising thresholds from 200 to 28000. A value
     * exactly on a boundary, such as 400.0, matches no branch and leaves the current frame
     * unchanged.
     */
    private void updateVolumeIcon() {
        if (currentVolume < 200.0) {
            volumeIcon.setImageResource(R.drawable.record_animate_01);
        } else if (currentVolume > 200.0 && currentVolume < 400) {
            volumeIcon.setImageResource(R.drawable.record_animate_02);
        } else if (currentVolume > 400.0 && currentVolume < 800) {
            volumeIcon.setImageResource(R.drawable.record_animate_03);
        } else if (currentVolume > 800.0 && currentVolume < 1600) {
            volumeIcon.setImageResource(R.drawable.record_animate_04);
        } else if (currentVolume > 1600.0 && currentVolume < 3200) {
            volumeIcon.setImageResource(R.drawable.record_animate_05);
        } else if (currentVolume > 3200.0 && currentVolume < 5000) {
            volumeIcon.setImageResource(R.drawable.record_animate_06);
        } else if (currentVolume > 5000.0 && currentVolume < 7000) {
            volumeIcon.setImageResource(R.drawable.record_animate_07);
        } else if (currentVolume > 7000.0 && currentVolume < 10000.0) {
            volumeIcon.setImageResource(R.drawable.record_animate_08);
        } else if (currentVolume > 10000.0 && currentVolume < 14000.0) {
            volumeIcon.setImageResource(R.drawable.record_animate_09);
        } else if (currentVolume > 14000.0 && currentVolume < 17000.0) {
            volumeIcon.setImageResource(R.drawable.record_animate_10);
        } else if (currentVolume > 17000.0 && currentVolume < 20000.0) {
            volumeIcon.setImageResource(R.drawable.record_animate_11);
        } else if (currentVolume > 20000.0 && currentVolume < 24000.0) {
            volumeIcon.setImageResource(R.drawable.record_animate_12);
        } else if (currentVolume > 24000.0 && currentVolume < 28000.0) {
            volumeIcon.setImageResource(R.drawable.record_animate_13);
        } else if (currentVolume > 28000.0) {
            volumeIcon.setImageResource(R.drawable.record_animate_14);
        }
    }

    /**
     * 0 selects AMR and 1 selects WAV. Change it only between recordings, because the end step
     * stops whichever recorder the mode names at that moment.
     */
    public void setRecordMode(int type) {
        this.recordMode = type;
    }

    public void setResultCallback(RecordResultCallback callback) {
        this.callback = callback;
    }


    public void setStateListener(RecordStateListener listener) {
        this.stateListener = listener;
    }

    public interface RecordStateListener {
        void onRecordStart();

        void onRecordCancel();

        void onRecordStop();
    }

    public interface RecordResultCallback {
        void onRecordBegin();

        void onRecordEnding();

        void onAttachmentReady(AttachDescription attachMent);
    }

    protected void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the recorder singleton for the current mode. Any other mode value reports false.
     */
    public boolean isRecording() {
        boolean isrecording = false;
        switch (recordMode) {
            case 0:
                isrecording = AmrRecorder.getInstance().isRecording();
                break;
            case 1:
                isrecording = WavRecorder.getInstance().isRecording();
                break;
        }
        return isrecording;
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected void showToastResource(int resId) {
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts a non-cancel stop, so a running clip is measured and delivered just as if the finger
     * had been lifted.
     */
    public void stopRecording() {
        if (null != handler) {
            handler.obtainMessage(MSG_STOP, false).sendToTarget();
        }
    }

}
