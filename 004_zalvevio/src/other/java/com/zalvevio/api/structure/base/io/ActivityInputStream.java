/*
 * Wraps an input stream so that reads and skips advance the activity's progress as bytes read
 * divided by a size estimated from available() at construction. Each read also checks whether the
 * activity was stopped and turns that interruption into an IOException. Example: with size 1000,
 * reading 250 bytes reports 0.25.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.base.process.Activity;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reports read progress to an activity
 */
public class ActivityInputStream extends FilterInputStream {

    private int size;
    private int bytesRead;
    private Activity activity;

    public ActivityInputStream(InputStream in, Activity activity) {
        super(in);
        try {
            // available() gives only an estimate of the total; if it throws, size falls back to 0.
            size = in.available();
        } catch (IOException e) {
            size = 0;
        }
        this.activity = activity;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int read = in.read(b);
        if (read > 0) {
            bytesRead += read;
            activity.setProgress((double) bytesRead / (double) size);
        }
        try {
            activity.checkStop();
        } catch (InterruptedException e) {
            throw new IOException("User cancelled", e);
        }
        return read;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = super.read(b, off, len);
        if (read > 0) {
            bytesRead += read;
            activity.setProgress((double) bytesRead / (double) size);
        }
        try {
            activity.checkStop();
        } catch (InterruptedException e) {
            throw new IOException("User cancelled", e);
        }
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes count as progress, but no stop check happens here.
        long read = super.skip(n);
        if (read > 0) {
            bytesRead += read;
            activity.setProgress((double) bytesRead / (double) size);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        super.close();
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        // After reset the position is recomputed from the bytes still available instead of being
        // tracked.
        bytesRead = size - super.available();
        activity.setProgress((double) bytesRead / (double) size);
    }

}
