/*
 * Shows a bottom popup for recording a voice clip and dims the host window while it is open. show
 * stores the context, inflates the layout and calls initViews. initViews hands the record button
 * to a RecordTouchController, whose callbacks switch the button image and tip texts and start or
 * stop a once-a-second timer that fills the time label. The last result from the controller is
 * kept in attachment until the confirm label passes it to OnRecordConfirmListener or the cancel
 * label drops it. Either tap dismisses the popup, which restores full window opacity.
 */
package com.ralnodor.hdketang.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.AttachDescription;

public class RecordPopupWindowUtil implements OnClickListener{
    private Context context;

	/**
	 * A new window is built on each show call made while none is visible, so the views and the
	 * controller are fresh each time.
	 */
	private PopupWindow popupWindow;

    /** 弹窗视图 */
    private View popupView;

    private RecordTouchController recordController;
    /**
     * Latest recording result. It stays null until onAttachmentReady gets a non-null result and is
     * cleared again after cancel or confirm.
     */
    private AttachDescription attachment;

    private TextView timeView;

    private TextView tipView;

    private TextView cancelView;

    private TextView confirmView;

    /** 录音按钮 */
    private ImageButton recordButton;

    private TextView bottomTipView;
    private OnRecordConfirmListener listener;


    /**
     * Seconds counted by timerTask. It is reset to 0 each time the timer is removed.
     */
    private int elapsedSeconds = 0;
    private AudioPlayer voiceRecorder;

    /**
     * Given to RecordTouchController only when initViews runs inside show, so setMode affects the
     * next popup that is built, not one already open.
     */
    private int mode = 0;

    public RecordPopupWindowUtil() {}

    /**
     * The context argument is not stored. context is set only by show, so setBackgroundAlpha works
     * only after show has run with an Activity.
     */
    public RecordPopupWindowUtil(Context context,OnRecordConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Needs popupView to be inflated first. Every findViewById here reads from it.
     */
    private void initViews(final Context context) {
        cancelView = (TextView) popupView.findViewById(R.id.tv_record_cancel);
        confirmView = (TextView) popupView.findViewById(R.id.tv_record_confirm);
        timeView = (TextView) popupView.findViewById(R.id.tv_record_time);
        tipView = (TextView)popupView.findViewById(R.id.tv_record_tip);
        bottomTipView = (TextView) popupView.findViewById(R.id.tv_record_bottom_tip);
        recordButton = (ImageButton)popupView.findViewById(R.id.ib_voice_record);

        // 取消、确定录音
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        recordController = new RecordTouchController(context, recordButton);
        recordController.setRecordMode(mode);
        recordController.setResultCallback(new RecordTouchController.RecordResultCallback() {
            @Override
            public void onRecordBegin() {
                recordButton.setBackgroundResource(R.drawable.record_press);
                bottomTipView.setVisibility(View.VISIBLE);
                bottomTipView.setText("松开结束");

                voiceRecorder = new AudioPlayer(context);
                voiceRecorder.stop();
                // Starts the timer loop. The first run shows 00:00:00 at once.
                handler.post(timerTask);

            }

            @Override
            public void onAttachmentReady(AttachDescription result) {
            	// The timer is removed before the counter is reset, so the next recording counts
            	// from zero.
            	handler.removeCallbacks(timerTask);
            	elapsedSeconds = 0;
                recordButton.setBackgroundResource(R.drawable.record_over);
                // A null result leaves any earlier attachment in place.
                if (result != null) {
                    attachment = result;
                    Log.e("RecordPopupWindowUtil",result.getDuration());
                }
            }

            @Override
            public void onRecordEnding() {
            	
                recordButton.setBackgroundResource(R.drawable.record_over);
                bottomTipView.setVisibility(View.INVISIBLE);
                
                handler.removeCallbacks(timerTask);
            	elapsedSeconds = 0;
            }

        });

        recordController.setStateListener(new RecordTouchController.RecordStateListener() {
            @Override
            public void onRecordStart() {

            }

            @Override
            public void onRecordCancel() {

            }

            @Override
            public void onRecordStop() {
                recordButton.setBackgroundResource(R.drawable.record_over);
                tipView.setText("按住说话");
            }
        });
    }

    /**
     * 消除popupwindow
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 设置背景灰色
     */
    public void setBackgroundAlpha(float alpha) {
        // The cast needs context to be an Activity, since only its window attributes carry the
        // dimming alpha.
        LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = alpha;
        ((Activity) context).getWindow().setAttributes(lp);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void show(View parent,Context context) {
        this.context = context;
        // A call made while the popup is showing does nothing.
        if (popupWindow == null || !popupWindow.isShowing()) {
            popupWindow = new PopupWindow();
            popupView = LayoutInflater.from(context).inflate(R.layout.bottom_record_popwindow,null);
            popupWindow.setContentView(popupView);
            popupWindow.setWidth(LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setTouchable(true);
            popupWindow.setAnimationStyle(R.style.Animation);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                	// Every dismissal, including the one at the end of onClick, undoes the 0.5
                	// dimming applied in show.
                	setBackgroundAlpha(1.0f);
                }
            });
            
            initViews(context);
            
            // This replaces the listener set in initViews and passes a cancel tap to the cancel
            // branch of onClick.
            cancelView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordPopupWindowUtil.this.onClick(v);
                }
            });
         // 设置背景透明度为半透明
            setBackgroundAlpha(0.5f);
            popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    public void resetBackgroundAlpha(OnDismissListener listener) {
        setBackgroundAlpha(1.0f);
    }

    public void setListener(OnRecordConfirmListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return popupWindow != null ? popupWindow.isShowing() : false;
    }

    public interface OnRecordConfirmListener {
        void onConfirm(AttachDescription attachment);
    }

    /**
     * new Handler() binds to the looper of the constructing thread, so this object must be built
     * on a Looper thread, normally the main thread.
     */
    Handler handler = new Handler();
    /**
     * Updates the time label and reposts itself every 1000 ms. A count of 75 shows "00:01:15", and
     * 5 shows "00:00:05".
     */
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop, so 180 ("00:03:00") is the last value
            // shown. The count stays at 181 until a callback or cancel resets it.
            if (elapsedSeconds > 180) { //最长3分钟
                return;
            }
            timeView.setText("00:0" + (elapsedSeconds / 60) + ":" + ((elapsedSeconds % 60) >= 10 ?
                    ("" + (elapsedSeconds % 60)) : ("0" + (elapsedSeconds % 60))));
            elapsedSeconds++;
            handler.postDelayed(timerTask, 1000);
        }
    };

	/**
	 * Cancel and confirm both end by dismissing the popup. Any other view id only dismisses it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_record_cancel:
			// Only a running recording is stopped; stopping when none runs shows the too-short toast.
			if (recordController.isRecording()) {
				recordController.stopRecording();
			}
			handler.removeCallbacks(timerTask);
	    	elapsedSeconds = 0;
			attachment = null;
			break;
		case R.id.tv_record_confirm:
			// attachment can be null if no recording finished. listener must have been set through
			// the two-argument constructor or setListener, or this throws NullPointerException.
			listener.onConfirm(attachment);
			attachment = null;
			break;

		default:
			break;
		}
		popupWindow.dismiss();
	}


}
