/*
 * Turns transferred byte counts into a progress fraction of totalSize for an activity, and posts
 * status text through an optional messenger. While data arrives, progress is held at 0.99 or
 * below, and it jumps to 1.0 only when the download fails, completes or is aborted. Every progress
 * change also checks whether the activity was asked to stop; if so, it aborts the download.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;

abstract class AbstractProgressListener implements DownloadProgressListener {
    private final AlgoMessenger messager;
    private final Activity activity;
    private final FileSource source;
    private double current;
    private double currentProgress;
    private final String location;
    private final ProtocolDownload<?> download;
    private final double totalSize;

    public AbstractProgressListener(AlgoMessenger messager, Activity activity, final FileSource source, final ProtocolDownload<?> download, double totalSize) {
        // Reads the location from source, so source must not be null here.
        this(messager, activity, source, source.getLocation(), download, totalSize);
    }

    public AbstractProgressListener(AlgoMessenger messager, Activity activity, final FileSource source,
                                    final String location, final ProtocolDownload<?> download, double totalSize) {
        this.current = 0;
        this.currentProgress = 0;
        this.messager = messager;
        this.activity =activity;
        this.source = source;
        this.location = location;
        this.download = download;
        this.totalSize = totalSize;
    }

    public double transferred() {
        return current;
    }

    @Override
    public final void transferred(int size) {
        current += size;
        // For example, 500 bytes transferred of a totalSize of 1000 gives 0.5.
        double percent = current/ totalSize;
        // The stop check runs only when the fraction actually changes, so repeated zero-size calls
        // do nothing.
        if (Math.abs(currentProgress - percent) > Double.MIN_VALUE) {
            currentProgress = percent;
            // The progress is only an estimate, so it is not shown
            // as 100% until the download has finished.
            if(currentProgress > 0.99) {
                currentProgress = 0.99;
            }
            activity.setProgress(currentProgress);
            try {
                activity.checkStop();
            } catch (InterruptedException e) {
                // An interrupt is not rethrown; the download is told to abort instead.
                download.abort();
            }
        }
    }

    @Override
    public final void started() {
        post("Start downloading " + location + " from " + source.getProvider());
        // Resets the counters so a listener reused for a new start begins at zero.
        current = 0;
        currentProgress = 0;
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
        post("Aborted download of " + location );
        cleanup();
    }

    private void post(String message) {
        // A null messenger simply suppresses status messages.
        if (messager != null) {
            messager.postStatus(message);
        }
    }

    private void cleanup() {
        // Every terminal callback ends here, so the activity shows full progress even after a
        // failure or an abort.
        activity.setProgress(1.0);
    }
}
