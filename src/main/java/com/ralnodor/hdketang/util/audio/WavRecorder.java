/*
 * Records 16-bit mono PCM at 16 kHz from the microphone into a WAV file. startRecord opens an
 * AudioRecord and starts a writer thread that copies samples to the file after a placeholder
 * header. stopRecord clears the flag, waits for that thread to rewrite the header with the real
 * length, then releases the device. Both methods are synchronized on the single instance.
 */
package com.ralnodor.hdketang.util.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ralnodor.hdketang.util.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * WAV 录音（PCM 16 位单声道 16 kHz），单例。录音线程把采样写入文件，停止时补写 WAV 文件头。
 */
public class WavRecorder {
    static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS = 16;
    /**
     * Size of the header that header() builds; sample data starts at this offset.
     */
    static final int HEADER_SIZE = 44;

    private static final WavRecorder instance = new WavRecorder();

    private AudioRecord audioRecord;
    private Thread thread;
    /**
     * Volatile because the writer thread polls it while other threads clear it.
     */
    private volatile boolean recording = false;

    public static WavRecorder getInstance() {
        return instance;
    }

    /**
     * Starts recording into path; a running recording is stopped first. If the microphone cannot
     * be opened, isRecording stays false and no file is written.
     */
    public synchronized void startRecord(final String path) {
        stopRecord();
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // At least 16000 / 5 * 2 = 6400 bytes, which is 3200 samples or 0.2 s of audio, when the
        // device minimum is smaller.
        final int bufferSize = Math.max(minBuffer, SAMPLE_RATE / 5 * 2);
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // Construction can give a recorder that did not get the microphone, for example
            // without permission. It is released and no file is written.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                Logger.logError("WavRecorder: microphone not available");
                return;
            }
            record.startRecording();
        } catch (Exception e) {
            Logger.logError("WavRecorder start failed: " + e);
            return;
        }
        audioRecord = record;
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread uses the local record rather than the audioRecord field, which
                // stopRecord sets to null.
                writeFile(record, path, bufferSize);
            }
        }, "WavRecorder");
        thread.start();
    }

    private void writeFile(AudioRecord record, String path, int bufferSize) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "rw");
            // Truncates any earlier file at path. The zero-length header reserves the first 44
            // bytes.
            file.setLength(0);
            file.write(header(0));
            byte[] buffer = new byte[bufferSize];
            long dataLength = 0;
            // Runs until stopRecord or an IO error clears the flag. Reads that return 0 or an
            // error code write nothing.
            while (recording) {
                int read = record.read(buffer, 0, buffer.length);
                if (read > 0) {
                    file.write(buffer, 0, read);
                    dataLength += read;
                }
            }
            // Rewrites the header now that the byte count is known; for example, 2 s of audio
            // gives dataLength 64000.
            file.seek(0);
            file.write(header(dataLength));
        } catch (IOException e) {
            Logger.logError("WavRecorder write failed: " + e);
            recording = false;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Stops recording, waits for the file to be completed and releases the microphone.
     */
    public synchronized void stopRecord() {
        if (audioRecord == null) {
            return;
        }
        // Cleared first, so the writer loop ends after its current read and finishes the header.
        recording = false;
        try {
            audioRecord.stop();
        } catch (Exception e) {
            Logger.logError("WavRecorder stop: " + e);
        }
        if (thread != null) {
            try {
                // Waits at most 2 s for the writer to finish before the recorder is released.
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        audioRecord.release();
        audioRecord = null;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * 44-byte RIFF/WAVE header for dataLength bytes of PCM data.
     */
    static byte[] header(long dataLength) {
        // 16000 * 1 * 16 / 8 = 32000 bytes per second.
        long byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
        // The RIFF size counts everything after its first 8 bytes, which is the data plus 36.
        long riffLength = dataLength + HEADER_SIZE - 8;
        byte[] h = new byte[HEADER_SIZE];
        putAscii(h, 0, "RIFF");
        putInt(h, 4, riffLength);
        putAscii(h, 8, "WAVE");
        putAscii(h, 12, "fmt ");
        // A fmt chunk size of 16 and format code 1 mark plain PCM. The block align at offset 32 is
        // 2 bytes per frame.
        putInt(h, 16, 16);
        putShort(h, 20, 1);
        putShort(h, 22, CHANNELS);
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        putShort(h, 32, CHANNELS * BITS / 8);
        putShort(h, 34, BITS);
        putAscii(h, 36, "data");
        putInt(h, 40, dataLength);
        return h;
    }

    private static void putAscii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian as WAV requires; only the low 32 bits of v are written.
     */
    private static void putInt(byte[] b, int off, long v) {
        b[off] = (byte) (v & 0xff);
        b[off + 1] = (byte) ((v >> 8) & 0xff);
        b[off + 2] = (byte) ((v >> 16) & 0xff);
        b[off + 3] = (byte) ((v >> 24) & 0xff);
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) (v & 0xff);
        b[off + 1] = (byte) ((v >> 8) & 0xff);
    }
}
