/*
 * Plays remote audio clips one at a time for voice buttons and animates the button whose clip is
 * playing. play resolves the URL and starts a new background thread that calls the synchronized
 * playUrl. playUrl creates the MediaPlayer once and toggles playback: the URL already playing is
 * stopped, and any other URL restarts the player on the new source. Icon changes are posted to the
 * UI thread, so context must be an Activity. stop interrupts the loader, releases the player and
 * drops it, so the next play builds a new one.
 */
package com.ralnodor.hdketang.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.util.listener.PlaybackListener;

import java.io.IOException;

public class AudioPlayer {

    private MediaPlayer mediaPlayer;
    /**
     * -1 in either icon field selects the built-in drawables used in startIconAnimation and
     * stopIconAnimation.
     */
    private int defaultIconRes = -1;
    private int playIconRes = -1;
    private PlaybackListener listener;
    protected Context context;
    /**
     * True after a toggle-off or a completed clip; playUrl prepares a new source only while it is
     * false.
     */
    private boolean stopped = false;
    /**
     * At most one pending loader; each new play or stop interrupts the previous one.
     */
    private Thread loadThread = null;
    /**
     * Button from the latest play call; its animation is reset on the next play, on stop and in
     * the error listener.
     */
    private ImageButton playingButton;
    /**
     * Set to "" after a toggle-off or a completed clip, so the next tap on the same URL plays it
     * again.
     */
    private String playingUrl;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    private synchronized void playUrl(final ImageButton button, final String url) throws IOException {
        // A loader interrupted by a newer play or by stop quits here, before it touches the
        // player; the check happens only at entry.
        if (Thread.currentThread().isInterrupted()) return;
        // First use after construction or after stop: build the player and attach the error
        // listener once.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Reset returns the player to its idle state, so the next playUrl can set a
                    // new source on the same instance.
                    mediaPlayer.reset();
                    stopIconAnimation(playingButton);
                    // With prepareAsync a source that cannot be prepared ends here, not in play's catch.
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                    if (null != listener) {
                        listener.onError(-1);
                    }
                    return true;
                }
            });
            startIconAnimation(button);
            playingUrl = url;
            stopped = false;
        } else {
            // Example: tap A to play it (playingUrl = A), tap A again to stop it (playingUrl = ""
            // and nothing is prepared), and tap A a third time to play it again.
            if (url.equals(playingUrl)) {//判断当前点击的语音与正在播放的语音是否为同一个
                stopIconAnimation(button);
                stopped = true;
                playingUrl = "";
            } else {
                startIconAnimation(button);
                playingUrl = url;
                stopped = false;
            }
            // Reset in both branches halts the current clip and returns the player to idle, which
            // setDataSource requires.
            mediaPlayer.reset();

        }
        Logger.logInfo("url:" + url);
        if (!stopped) {//stopped=false时才会播放录音
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // An IOException here propagates to the catch in play's thread, which restores the
            // icon and shows the failure toast.
            mediaPlayer.setDataSource(url);
            // prepareAsync returns at once; playback starts when the source is ready.
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.prepareAsync();
            // On completion the state is cleared so the same URL counts as not playing, and the
            // listener's onCompleted runs.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopIconAnimation(button);
                    stopped = true;
                    playingUrl = "";
                    if (null != listener) {
                        listener.onCompleted();
                    }
                }
            });
        }
    }

    /**
     * Synchronized with playUrl, so stop waits for a playUrl call already in progress before it
     * releases the player.
     */
    public synchronized void stop() {
        stopIconAnimation(playingButton);
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            Logger.logInfo("stop play...");
        }
    }

    public void setIconResIds(int defaultIconRes, int playIconRes) {
        this.defaultIconRes = defaultIconRes;
        this.playIconRes = playIconRes;
    }

    /**
     * 开始动画
     */
    public void startIconAnimation(final ImageButton button) {
        if (null == button) return;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playIconRes == -1) {
                    button.setImageResource(R.drawable.voice_play_notice);
                } else {
                    button.setImageResource(playIconRes);
                }
                // The cast requires the chosen drawable to be an AnimationDrawable, so a custom
                // playIconRes must point to one.
                AnimationDrawable drawable = (AnimationDrawable) button.getDrawable();
                drawable.start();
            }
        });
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * 播放音频
     *
     * @param url 音频地址，以/cache开头时补全地址
     */
    public void play(String url, final ImageButton button) {
        try {
            stopIconAnimation(playingButton);//停止上一个按钮的动画
            if (url.startsWith("/cache")) {
                // Example: "/cache/a.mp3" becomes the backup address followed by "/cache/a.mp3".
                url = AppConfig.getInstance().getBackupAddress() + url;
            }
            if (loadThread != null) {
                loadThread.interrupt();
                loadThread = null;
            }
            final String finalUrl = url;
            loadThread = new Thread() {
                @Override
                public void run() {
                    try {
                        playUrl(button, finalUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopIconAnimation(button);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };
            loadThread.start();
            // Recorded after the thread starts, so the next play, stop or error resets this
            // button's icon.
            playingButton = button;
        } catch (Exception e) {
            e.printStackTrace();
            stopIconAnimation(button);
        }
    }

    /**
     * 停止动画
     */
    public void stopIconAnimation(final ImageButton button) {
        if (null == button) return;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == button) return;
                // Setting the static default image below replaces the running frame animation;
                // clearAnimation affects only view animations.
                button.clearAnimation();
                if (defaultIconRes == -1) {
                    button.setImageResource(R.drawable.voice_play_03);
                } else {
                    button.setImageResource(defaultIconRes);
                }
            }
        });
    }
}
