package com.ralnodor.hdketang.util.audio;

import android.media.MediaRecorder;

import com.ralnodor.hdketang.util.Logger;

/**
 * AMR（AMR-NB，8 kHz）录音，单例；同一时间只录一个文件
 */
public class AmrRecorder {
    private static final AmrRecorder instance = new AmrRecorder();

    private MediaRecorder recorder;
    private boolean recording = false;

    public static AmrRecorder getInstance() {
        return instance;
    }

    /**
     * Starts recording from the microphone into path. A recording still running is stopped first.
     * If the recorder cannot start (no permission, no microphone), isRecording stays false.
     */
    public synchronized void startRecord(String path) {
        stopRecord();
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            r.setOutputFile(path);
            r.prepare();
            r.start();
            recorder = r;
            recording = true;
        } catch (Exception e) {
            Logger.logError("AmrRecorder start failed: " + e);
            r.release();
            recorder = null;
            recording = false;
        }
    }

    /**
     * Stops and releases the recorder; does nothing when not recording.
     */
    public synchronized void stopRecord() {
        if (recorder == null) {
            recording = false;
            return;
        }
        try {
            recorder.stop();
        } catch (Exception e) {
            // stop throws when nothing was recorded (too short); the file is then empty
            Logger.logError("AmrRecorder stop: " + e);
        } finally {
            recorder.release();
            recorder = null;
            recording = false;
        }
    }

    public synchronized boolean isRecording() {
        return recording;
    }
}
