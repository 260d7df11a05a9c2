/*
 * Turns download callbacks into activity progress and status messages. Transferred bytes add up to
 * a fraction of the expected total, which is shown capped at 0.99. Completed, failed and aborted
 * each post a message and then set the progress to 1. A stop request that the activity detects
 * during a transfer aborts the given download.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;

abstract class AbstractProgressListener implements DownloadProgressListener {

    private final Activity activity;
    private final AlgoMessenger messager;
    private final ProtocolDownload<?> download;
    private final FileSource source;
    private int current = 0;
    private double currentProgress = 0;
    private final double totalSize;
    private final String location;

    /**
     * Uses the source's own location in status messages.
     */
    public AbstractProgressListener(AlgoMessenger messager, Activity activity, FileSource source, ProtocolDownload<?> download, double totalSize) {
        this(messager, activity, source, source.getLocation(), download, totalSize);
    }

    public AbstractProgressListener(AlgoMessenger messager, Activity activity, FileSource source, String location, ProtocolDownload<?> download, double totalSize) {
        this.messager = messager;
        this.activity = activity;
        this.source = source;
        this.location = location;
        this.download = download;
        this.totalSize = totalSize;
    }

    public int transferred() {
        return current;
    }

    @Override
    public final void transferred(int chunk) {
        // The int total is divided by the double size. For example, with a total of 1000, chunks
        // of 400 and then 600 give 0.4 and then 1.0, and 1.0 is shown as 0.99.
        current = current + chunk;
        double newProgress = current / totalSize;

        // Only report when the progress actually changed; completion is left to cleanup()
        if (Math.abs(currentProgress - newProgress) > Double.MIN_VALUE) {
            currentProgress = newProgress;
            // Kept below 1 so that only cleanup() marks the activity as finished.
            if(currentProgress > .99)
            {
                currentProgress = .99;
            }
            activity.setProgress(currentProgress);
            
            try {
                // Each changed report also checks for a stop request, and an InterruptedException
                // becomes download.abort() instead of propagating.
                activity.checkStop();
            } catch (InterruptedException ex) {
                download.abort();
            }
        }
    }

    @Override
    public final void started() {
        post("Start downloading " + location + " from " + source.getProvider());
        // Resets the counters so that counting starts from zero on every start.
        current = 0;
        currentProgress = 0.0d;
    }

    @Override
    public final void failed() {
        post("Downloading of " + location + " failed");
        cleanup();
    }

    @Override
    public final void completed() {
        post("Finished download of " + location);
        cleanup();
    }

    @Override
    public final void aborted() {
        post("Aborted download of " + location);
        cleanup();
    }

    private void post(String message) {
        // A null messenger only silences status messages; progress is still reported.
        if (messager != null) {
            messager.postStatus(message);
        }
    }

    private void cleanup() {
        activity.setProgress(1);
    }
}
