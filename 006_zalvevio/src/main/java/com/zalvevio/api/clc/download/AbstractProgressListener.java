/*
 * Sums the byte counts reported through transferred(int) and turns the running total into a
 * fraction of totalSize, which it reports to the Activity as progress. started() resets the
 * counters. completed(), failed() and aborted() each post a status message, when a messenger is
 * present, and set progress to 1.0, so progress stays at most 0.99 until one of them runs. A stop
 * request seen while progress is reported aborts the download instead of propagating.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;

abstract class AbstractProgressListener implements DownloadProgressListener {

	private final ProtocolDownload<?> download;
	private final AlgoMessenger messager;
	private final Activity activity;
	private final FileSource source;
	private double current = 0;
	private double currentProgress = 0.0;
	private final String location;
	private final double totalSize;

	public AbstractProgressListener(AlgoMessenger handlerPoster, Activity activity, FileSource source, 
			ProtocolDownload<?> download, double totalSize)
	{
		this(handlerPoster, activity, source, source.getLocation(), download, totalSize);
	}

	public AbstractProgressListener(AlgoMessenger handlerPoster, Activity activity, FileSource source, 
			String location, ProtocolDownload<?> download, double totalSize)
	{
		this.messager = handlerPoster;
		this.activity = activity;
		this.source = source;
		this.location=location;
		this.download = download;
		this.totalSize = totalSize;
	}

	public double transferred() {
		return current;
	}

	public final void transferred(int transferred) {
		current += transferred;
		double progress = (current / totalSize);
		// Progress is pushed, and checkStop called, only when the fraction has changed. Example:
		// totalSize 1000 and chunks of 500 then 495 give 0.5, then 0.995, which is capped to 0.99.
		if(Math.abs(currentProgress - progress) > Double.MIN_VALUE){
			currentProgress = progress;
			//Keep the progress below 100% until the download is reported as finished.
			if(currentProgress>0.99)  currentProgress=0.99;

			activity.setProgress(currentProgress);

			try {
				// An InterruptedException from checkStop is not rethrown; it only calls abort on
				// the download.
				activity.checkStop();
			} catch (InterruptedException e) {
				// Set the abort flag in the transfer
				download.abort();
			} 
		}
	}

	public final void started() {
		post("Start downloading " + location + " from " + source.getProvider());
		// Counters are reset here so that a later start begins again from zero.
		current = 0;
		currentProgress=0.0;
	}

	public final void failed() {
		post("Downloading of " + location + " failed");
		cleanup();

	}

	public final void completed() {
		post("Finished download of " + location);
		cleanup();
	}

	public final void aborted() {
		post("Aborted download of " + location);
		cleanup();
	}

	private void post(String message) {
		if(messager != null) messager.postStatus(message);
	}

	private void cleanup(){
		activity.setProgress(1.0);
	}

}
