/*
 * Wraps an upload input stream and counts the bytes read through it. Each time more than 10 KiB
 * has built up since the last report, it calls the FTP upload listener with the running total.
 * Both read methods pass their counts through addBytes, which adds to the total and lets
 * reportProgress decide whether to notify.
 */
package com.ralnodor.hdketang.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 *          ftp上传进度
 */
public class UploadProgressInputStream extends InputStream {

    private static final int REPORT_STEP = 1024 * 10;

    private InputStream source;
    private long count, lastReported;
    private FtpManager.FtpUploadListener listener;
    private File file;
    private boolean closed;

    public UploadProgressInputStream(InputStream source,
                                     FtpManager.FtpUploadListener listener, File file) {
        this.source = source;
        this.count = 0;
        this.lastReported = 0;
        this.listener = listener;
        this.file = file;
        this.closed = false;
    }

    private int addBytes(final int countNow) {

        // End-of-stream (-1) and zero-length reads add nothing, but the value is still returned to
        // the caller unchanged.
        if (countNow > 0)
            count += countNow;

        lastReported = reportProgress(count, lastReported);

        return countNow;
    }

    private long reportProgress(final long value, long last) {
        // The gap must exceed REPORT_STEP (10240), so the first report fires at 10241 bytes, not
        // 10240. The reported total then becomes the new baseline.
        if (value - last > REPORT_STEP) {
            last = value;
            listener.onTransfer("ftp文件正在上传", last, file);
        }
        return last;
    }

    @Override
    public void close() throws IOException {
        // InputStream.close does nothing itself, so source is not closed here. A second close
        // throws IOException.
        super.close();

        if (closed)
            throw new IOException("already closed");
        closed = true;
    }

    @Override
    public int read() throws IOException {
        int b = source.read();
        if (b >= 0)
            addBytes(1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return addBytes(source.read(b, off, len));
    }
}
