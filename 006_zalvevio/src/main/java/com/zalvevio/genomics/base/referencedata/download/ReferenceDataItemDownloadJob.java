/*
 * Runs one reference data item download as a chain of runnables on an external executor, tracking
 * its status, action and progress in a shared ReferenceDataJobs registry. run dispatches the
 * pending action to the current runnable, and a runnable hands over to its successor through
 * startItemDownloadRunnable, which resubmits this job. Cancel, suspend, failure and completion
 * update the status under the registry's write lock, notify the executor, then notify each
 * callback. The terminal ones also move the token from the active map to the finished map. Any
 * exception out of run becomes a failure.
 */
package com.zalvevio.genomics.base.referencedata.download;

import com.zalvevio.api.clc.referencedata.ReferenceDataLocation;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadRequest;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadStatus;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadStatusType;
import com.zalvevio.genomics.base.referencedata.ReferenceDataJobs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handles downloading of {@link ReferenceDataLocation}
 *
 */
public abstract class ReferenceDataItemDownloadJob implements Runnable, ReferenceDataItemDownloadContext, ReferenceDataItemDownloadStatus {
	private final String token;
	private final ReferenceDataItemKey key;
	private final ReferenceDataJobs<ReferenceDataItemDownloadJob> downloadItemJobs;
	private final JobExecutor jobExecutor;
	private final Collection<BiomedicalReferenceDataItemDownloadCallback> callbacks = new ArrayList<BiomedicalReferenceDataItemDownloadCallback>();
	private final ReferenceDataLocation target;

	/**
	 * Selects what the next run performs. requestAction and startItemDownloadRunnable change it
	 * while the registry's write lock is held.
	 */
	private JobAction action = JobAction.START;
	private ReferenceDataItemDownloadStatusType statusType = ReferenceDataItemDownloadStatusType.ENQUEUED;
	private ReferenceDataDownloadRunnable currentRunnable;
	private double progressOfFinishedRunnables;
	private String failedMessage;
	
	/**
	 * Guards the three flags below, so a cancel or suspend racing the first run sees a consistent
	 * neverStarted.
	 */
	private final Lock startingLock = new ReentrantLock();
	private boolean neverStarted = true;
	private boolean cancelledBeforeStart = false;
	private boolean suspendedBeforeStart = false;

	public ReferenceDataItemDownloadJob(ReferenceDataItemDownloadRequest request, ReferenceDataJobs<ReferenceDataItemDownloadJob> downloadItemJobs, JobExecutor jobExecutor, BiomedicalReferenceDataItemDownloadCallback callback) {
		// A random UUID keeps the token unique per job. The token is the key in the registry maps.
		this.token = "itemdownload-" + UUID.randomUUID().toString();
		this.key = new ReferenceDataItemKey(request.getPath(), request.getTargetName());
		this.downloadItemJobs = downloadItemJobs;
		this.jobExecutor = jobExecutor;
		this.target = request.getLocation();
		addCallback(callback);

		// The first runnable is built from the request, with this job as its context.
		this.currentRunnable = new ReferenceDataItemDownloadRunnable(request, this);
	}

	public String getToken() {
		return token;
	}

	public ReferenceDataLocation getTarget() {
		return target;
	}

	public void addCallback(BiomedicalReferenceDataItemDownloadCallback callback) {
		callbacks.add(callback);
	}

	public boolean isForItemKey(ReferenceDataItemKey thatKey) {
		return key.equals(thatKey);
	}

	public boolean cancel() {
		startingLock.lock();
		try {
			// Before the first run nothing is executing, so this flag makes doRun exit early and
			// onCancelled reports the cancel at once.
			if(this.neverStarted) {
				//Not started yet, so only mark as cancelled
				this.cancelledBeforeStart = true;
			}
		} finally {
			startingLock.unlock();
		}
		if(this.cancelledBeforeStart) {
			onCancelled();
			return true;
		}
		
		boolean cancelledWhileSuspended = false;
		downloadItemJobs.lockForRead();
		try {
			boolean suspended = hasStatus(ReferenceDataItemDownloadStatusType.SUSPENDED);
			if(suspended) {
				cancelledWhileSuspended = true;
			}
		} finally {
			downloadItemJobs.unlockForRead();
		}
		if(cancelledWhileSuspended) {
			// A suspended job is cancelled through cancelWhileSuspended and reported here.
			// Otherwise the current runnable's own cancel result is returned.
			currentRunnable.cancelWhileSuspended();
			onCancelled();
			return true;
		}
		else {
			return currentRunnable.cancel();
		}
	}

	public boolean suspend() {
		startingLock.lock();
		try {
			// Before the first run, the job is only marked SUSPENDED through onSuspended and stays
			// in the active map.
			if(this.neverStarted) {
				//If we haven't started then we cannot even suspend
				this.suspendedBeforeStart = true;
			}
		} finally {
			startingLock.unlock();
		}
		if(this.suspendedBeforeStart) {
			onSuspended();
			return true;
		}
		
		return currentRunnable.suspend();
	}

	public boolean hasStatus(ReferenceDataItemDownloadStatusType checkFor) {
		return statusType == checkFor;
	}

	public void changeStatusTo(ReferenceDataItemDownloadStatusType newStatusType) {
		downloadItemJobs.checkHasWriteLock();
		this.statusType = newStatusType;
	}

	public void requestResume() {
		// A job suspended before it ever ran has nothing to resume, so it is queued to START
		// instead. The caller must hold the write lock, which requestAction checks.
		if(this.suspendedBeforeStart) {
			this.suspendedBeforeStart = false;
			requestAction(JobAction.START);
		}
		else {
			requestAction(JobAction.RESUME);
		}
		for(BiomedicalReferenceDataItemDownloadCallback callback : callbacks) {
			callback.onResumed();
		}
	}

	public void requestRetry() {
		requestAction(JobAction.RETRY);
		for(BiomedicalReferenceDataItemDownloadCallback callback : callbacks) {
			callback.onRetry();
		}
	}

	private void requestAction(JobAction newJobAction) {
		downloadItemJobs.checkHasWriteLock();
		this.action = newJobAction;
		// Status returns to ENQUEUED, so the job shows as waiting for the executor again.
		statusType = ReferenceDataItemDownloadStatusType.ENQUEUED;
	}

	@Override
	public void run() {
		try {
			doRun();
		} catch(Exception e) {
			onFailure(e.getMessage(), e);
		}
	}

	private void doRun() throws Exception {
		startingLock.lock();
		try {
			// Only the first run clears neverStarted. Later runs, from resubmission or resume,
			// skip the cancel check.
			if(this.neverStarted) {
				this.neverStarted = false;
				if(this.cancelledBeforeStart) {
					//We were cancelled before even run - exit
					return;
				}
			}
		} finally {
			startingLock.unlock();
		}
		
		// The action set by the constructor, requestResume, requestRetry or
		// startItemDownloadRunnable picks which runnable method is called.
		switch (action) {
			case START:
				start();
				break;
			case RESUME:
				resume();
				break;
			case RETRY:
				retry();
				break;
			default:
				throw new IllegalArgumentException("Unexpected action " + action);
		}

	}

	private void start() throws Exception {
		currentRunnable.execute();
	}

	private void resume() throws Exception {
		currentRunnable.resume();
	}

	private void retry() throws Exception {
		currentRunnable.retry();
	}

	@Override
	public void startItemDownloadRunnable(ReferenceDataItemDownloadRunnableBase runnable) {
		// Adds the finished runnable's share before swapping, so progress keeps counting the
		// finished part while the next runnable starts from zero.
		progressOfFinishedRunnables += currentRunnable.getThisFractionOfTotalProgress();
		currentRunnable = runnable;
		downloadItemJobs.lockForWrite();
		try {
			action = JobAction.START;
		}
		finally {
			downloadItemJobs.unlockForWrite();
		}
		// Resubmits this job. Because action is START, its run then calls execute on the new
		// runnable.
		jobExecutor.execute(this);
	}

	protected void setCurrentRunnable(ReferenceDataDownloadRunnable currentRunnable) {
		this.currentRunnable = currentRunnable;
	}

	public ReferenceDataDownloadRunnable getCurrentRunnable() {
		return currentRunnable;
	}

	@Override
	public String getPartialDownload(String url) {
		return null;
	}

	@Override
	public void putPartialDownload(String url, String absolutePath) {
	}

	@Override
	public void onCancelled() {
		changeStatusAndMoveToFinished(ReferenceDataItemDownloadStatusType.CANCELLED);
		for(BiomedicalReferenceDataItemDownloadCallback callback : callbacks) {
			callback.onCancelled();
		}
	}

	@Override
	public void onSuspended() {
		// A suspended job stays in the active map so it can be resumed later.
		downloadItemJobs.lockForWrite();
		try {
			changeStatusTo(ReferenceDataItemDownloadStatusType.SUSPENDED);
			jobExecutor.notifyJobAddedOrStatusChanged();
		}
		finally {
			downloadItemJobs.unlockForWrite();
		}
		for(BiomedicalReferenceDataItemDownloadCallback callback : callbacks) {
			callback.onSuspended();
		}
	}

	@Override
	public void onFailure(String msg, Exception e) {
		// The message is stored before the status change, so getFailedMessage is already set when
		// the callbacks run.
		this.failedMessage = msg;
		changeStatusAndMoveToFinished(ReferenceDataItemDownloadStatusType.FAILED);
		for(BiomedicalReferenceDataItemDownloadCallback callback : callbacks)
			callback.onFailure(msg, e);
	}

	@Override
	public void onCompleted() {
		changeStatusAndMoveToFinished(ReferenceDataItemDownloadStatusType.COMPLETED);
		for(BiomedicalReferenceDataItemDownloadCallback callback : callbacks) {
			callback.onCompleted();
		}
	}

	/**
	 * The status change, the move to the finished map and the executor notice all happen within
	 * one hold of the write lock. The move throws if the token is already finished or is missing
	 * from the active map.
	 */
	private void changeStatusAndMoveToFinished(ReferenceDataItemDownloadStatusType newStatusType) {
		downloadItemJobs.lockForWrite();
		try {
			changeStatusTo(newStatusType);
			downloadItemJobs.moveFromActiveToFinished(token);
			jobExecutor.notifyJobAddedOrStatusChanged();
		}
		finally {
			downloadItemJobs.unlockForWrite();
		}
	}

	@Override
	public Collection<BiomedicalReferenceDataItemDownloadCallback> getCallbacks() {
		return callbacks;
	}

	/**
	 * Example: with 0.7 from finished runnables and a current runnable of fraction 0.3 at 0.5
	 * progress, the result is 0.7 + 0.15 = 0.85.
	 */
	public double getProgress() {
		return progressOfFinishedRunnables + currentRunnable.getThisFractionOfTotalProgress() * currentRunnable.getProgress();
	}

	public ReferenceDataItemDownloadStatusType getStatusType() {
		return statusType;
	}

	public String getCurrentActivity() {
		return currentRunnable.getDescription();
	}

	public String getFailedMessage() {
		return failedMessage;
	}

	public enum JobAction {
		START, RESUME, RETRY;
	}

	/**
	 * Receives jobs to run, plus a notice whenever a job's status changes.
	 */
	public static interface JobExecutor {

		void execute(ReferenceDataItemDownloadJob referenceDataItemDownloadJob);
		void notifyJobAddedOrStatusChanged();

	}
}
