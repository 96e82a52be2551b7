/*
 * Shows a single forwarded message, taken from the "forward_msg" intent extra, in a list whose
 * pull-to-refresh is disabled. Tapping an image attachment opens it full size. Tapping an audio
 * attachment starts or stops playback on a background thread, while the button icon and its
 * animation are updated on the UI thread. onCreate must run initViews before addForwardMessage,
 * because the adapter is created in setupList. A single MediaPlayer is shared by all audio buttons
 * and is released in onStop.
 */
package com.ralnodor.hdketang.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.HomeworkMessageAdapter;
import com.ralnodor.hdketang.adapter.listener.AttachClickListener;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.Logger;

public class ForwardMsgDetail extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

    private TextView titleView;

    private PullToRefreshListView pullListView;
    private ListView listView;

    private Message forwardMessage;

    /**
     * Backing list handed to the adapter; the forwarded message is added to it through the
     * adapter.
     */
    private Group<Message> forwardMessages = new Group<Message>();
    private HomeworkMessageAdapter messageAdapter;

    public Group<Message> messages = new Group<Message>();

    /**
     * The button whose icon is currently animating, so the next toggle can reset it.
     */
    private ImageButton playingButton;
    /**
     * Non-null only while a clip is loaded; togglePlayback uses this to decide between starting
     * and stopping.
     */
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_xitongtuijian);
        initViews();
        readIntent();
        addForwardMessage();
    }

    private void showPlayingAnimation(final ImageButton playButton) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                playButton.setImageResource(R.drawable.voice_play_notice);
                AnimationDrawable aDrawable = (AnimationDrawable) playButton.getDrawable();
                aDrawable.start();
            }
        });
    }

    private void togglePlayback(final ImageButton playButton, String url) {
        // The previous button's icon is reset before deciding whether to start or stop playback.
        resetPlayIcon(playingButton);
         // If a player already exists, this tap only stops and releases it, even when it comes
         // from a different audio button. A second tap is needed to start the new clip.
         if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        } else {
            mediaPlayer = new MediaPlayer();
            Logger.logInfo("url:" + url);
            try {
                mediaPlayer.setDataSource(url);
                // prepare() blocks until the source is ready, which is why playVoice calls this
                // method from a worker thread.
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaPlayer.setLooping(false);
            } catch (Exception e) {
                e.printStackTrace();
                // On a failed load the player is released and cleared, so the next tap starts
                // fresh instead of trying to stop it.
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }
        }

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                resetPlayIcon(playButton);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                resetPlayIcon(playButton);
            }
        });

        playingButton = playButton;
    }

    private void playVoice(final Message message, final ImageButton playButton) {
        try {
            resetPlayIcon(playButton);

            String audioUrl = message.audio_path;
            // Server-relative cache paths are made absolute: "/cache/a.amr" becomes the backup
            // address followed by "/cache/a.amr".
            if (audioUrl.startsWith("/cache")) {
                audioUrl = AppConfig.getInstance().getBackupAddress() + audioUrl;
            }

            final String url = audioUrl;
            new Thread() {
                public void run() {
                    try {
                        // Locks the same monitor as the synchronized stopPlayer, so a toggle and
                        // onStop cannot work on the player at the same time.
                        synchronized (ForwardMsgDetail.this) {
                            ForwardMsgDetail.this.togglePlayback(playButton, url);
                            // The animation starts only if the toggle left a player running; after
                            // a stop or a failed load, the icon keeps its reset state.
                            if (mediaPlayer != null) {
                                ForwardMsgDetail.this.showPlayingAnimation(playButton);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ForwardMsgDetail.this.resetPlayIcon(playButton);
                    }
                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
            resetPlayIcon(playButton);
        }
    }

    private void addForwardMessage() {
        messageAdapter.add(forwardMessage);
    }

    private void resetPlayIcon(final ImageButton playButton) {
        // View changes are posted to the UI thread, since this method is called from the playback
        // thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (playButton != null) {
                    playButton.clearAnimation();
                    playButton.setImageResource(R.drawable.voice_play_03);
                }
            }
        });

    }

    private void initViews() {
        ImageButton leftBtn = (ImageButton) findViewById(R.id.image_btn_left);
        if (leftBtn != null) {
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 返回
                    ForwardMsgDetail.this.finish();
                }
            });
        }
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.forward_detail);

        pullListView = (PullToRefreshListView) findViewById(R.id.msg_list);// 获取到下拉列表

        setupList();
    }

    private void setupList() {
        // Pull-to-refresh is disabled, which leaves onRefresh with nothing to handle.
        pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullListView.setOnRefreshListener(this);

        listView = pullListView.getRefreshableView();
        messageAdapter = new HomeworkMessageAdapter(getActivityContext(), forwardMessages, attachListener);
        listView.setAdapter(messageAdapter);
    }

    /**
     * 附件点击监听
     */
    private AttachClickListener attachListener = new AttachClickListener() {

        @Override
        public void onLinkClick(View view) {

        }

        @Override
        public void onFileClick(View view) {

        }

        @Override
        public void onImageClick(View view) {
            // Each attachment view carries its AttachDescription as a tag keyed by the view's own
            // id.
            AttachDescription attachDes = (AttachDescription) view.getTag(view.getId());
            Message msg = new Message();
            msg.source_image_url = attachDes.getSourseImgUrl();

            startActivity(new Intent(getActivityContext(), BigImageActivity.class).putExtra("msg", msg));
        }

        @Override
        public void onVideoClick(View view) {
        }

        @Override
        public void onAudioClick(View view) {
            AttachDescription attachDes = (AttachDescription) view.getTag(view.getId());
            Message msg = new Message();
            msg.audio_path = attachDes.source_url;

            // The clicked view is assumed to be an ImageButton, so that its icon can show the
            // playing animation.
            playVoice(msg, (ImageButton) view);
        }
    };

    private void readIntent() {

        if (getIntent().getExtras() != null) {
            // forwardMessage stays null when the intent has no extras.
            forwardMessage = (Message) getIntent().getExtras().getSerializable("forward_msg");
        }

    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    private synchronized void stopPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            Logger.logInfo("stop play...");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback is stopped and the player released when the screen is no longer visible, so
        // audio does not keep playing in the background.
        stopPlayer();
    }

}
