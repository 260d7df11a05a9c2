/*
 * Runs one reference data item download as a Runnable scheduled through a JobTracker, and serves
 * as the DownloadContext its current DownloadTask reports to. A run calls start, resume or retry
 * on the current task according to the pending DownloadAction. A task can hand over to a successor
 * through attach, which banks the finished fraction into progress. Status changes are made under
 * the scheduler's write lock, persisted through the ItemManager, and then passed to every
 * listener. A separate stateLock guards the not-started, cancel and suspend flags that run and the
 * try methods share.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.clc.referencedata.ReferenceDataLocation;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadRequest;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadStatus;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadStatusType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ReferenceDataItemDownload implements Runnable, DownloadContext, ReferenceDataItemDownloadStatus {
    /**
     * Owner callbacks: told when attach swaps the task, and asked to persist after each status
     * change.
     */
    public interface ItemManager {

        void onItemUpdated(ReferenceDataItemDownload item);

        void saveState();
    }

    public enum DownloadAction {
        START,
        RESUME,
        RETRY
    }

    /**
     * Random per-instance id of the form itemdownload-<uuid>, handed to the scheduler when the
     * item finishes.
     */
    private final String itemId;
    private final JobKey target;
    private final JobTracker<ReferenceDataItemDownload> scheduler;
    private final ItemManager manager;

    private final Collection<DownloadListener> listeners = new ArrayList<DownloadListener>();
    private final ReferenceDataLocation location;
    /**
     * Selects the task entry point for the next run; attach and resume can set it back to START.
     */
    private DownloadAction state = DownloadAction.START;
    private ReferenceDataItemDownloadStatusType statusType = ReferenceDataItemDownloadStatusType.ENQUEUED;
    private DownloadTask activity;
    /**
     * Sum of the raw fractions of tasks already replaced through attach; getProgress adds the
     * current task's weighted fraction on top.
     */
    private double progress;
    private String failedMessage;
    private final Lock stateLock = new ReentrantLock();
    /**
     * Cleared only by the first execute, under stateLock, so tryCancel and trySuspend can tell
     * whether a run has begun.
     */
    private boolean notStarted = true;
    private boolean cancelRequested = false;
    private boolean suspendRequested = false;

    public ReferenceDataItemDownload(final ReferenceDataItemDownloadRequest request,
            final JobTracker<ReferenceDataItemDownload> scheduler,
            final ItemManager manager,
            final DownloadListener listener) {
        super();

        this.itemId = "itemdownload-" + UUID.randomUUID().toString();
        this.target = new JobKey(request.getPath(), request.getTargetName());
        this.scheduler = scheduler;
        this.manager = manager;
        this.location = request.getLocation();

        this.addListener(listener);

        this.activity = new DownloadFileTask(request, this);
    }

    public String getId() {
        return this.itemId;
    }

    public ReferenceDataLocation getLocation() {
        return this.location;
    }

    public void addListener(final DownloadListener listener) {
        this.listeners.add(listener);
    }

    public boolean matchesTarget(final JobKey other) {
        return this.target.equals(other);
    }

    /**
     * Returns true when the cancel is done here: at once if no run has begun, in which case
     * execute later returns without touching the task, or by aborting the task if the item is
     * SUSPENDED. Otherwise it cancels nothing and only reports whether the running task is
     * cancellable.
     */
    public boolean tryCancel() {
        this.stateLock.lock();
        try {
            if (this.notStarted) {
                this.cancelRequested = true;
            }
        } finally {
            this.stateLock.unlock();
        }
        // Read outside the lock; the shown code never clears the flag, so later calls also take
        // this path.
        if (this.cancelRequested) {
            this.cancel();
            return true;
        }

        boolean suspended = false;
        // The read lock pairs with setStatusType, which writes the status only under the write
        // lock.
        this.scheduler.lockRead();
        try {
            suspended = this.hasStatus(ReferenceDataItemDownloadStatusType.SUSPENDED);
        } finally {
            this.scheduler.unlockRead();

        }
        if (suspended) {
            this.activity.abort();
            this.cancel();
            return true;
        }
        return this.activity.isCancellable();

    }
    
    /**
     * Before a run begins, records the request and suspends at once; afterwards it only reports
     * whether the task is suspendable.
     */
    public boolean trySuspend() {
        this.stateLock.lock();
        try {
            if (this.notStarted) {
                this.suspendRequested = true;
            }
        } finally {
            this.stateLock.unlock();
        }
        if (this.suspendRequested) {
            this.suspend();
            return true;
        }

        return activity.isSuspendable();

    }

    public boolean hasStatus(final ReferenceDataItemDownloadStatusType type) {
        return this.statusType == type;
    }

    /**
     * Sets the status type; the caller must hold the scheduler's write lock.
     */
    public void setStatusType(final ReferenceDataItemDownloadStatusType type) {
        this.scheduler.assertWriteLockHeld();
        this.statusType = type;
    }

    /**
     * A suspend that trySuspend recorded before the run began sends the item back to START and
     * clears the flag; any other suspend resumes the task. setState asserts that the caller holds
     * the scheduler write lock, and resets the status to ENQUEUED.
     */
    public void resume() {
        if (this.suspendRequested) {
            this.suspendRequested = false;
            this.setState(DownloadAction.START);
        } else {
            this.setState(DownloadAction.RESUME);
        }
        for (final DownloadListener listener : this.listeners) {
            listener.onResumed();
        }
    }

    public void retry() {
        this.setState(DownloadAction.RETRY);
        for (final DownloadListener listener : this.listeners) {
            listener.onRetry();
        }
    }

    private void setState(final DownloadAction state) {
        this.scheduler.assertWriteLockHeld();
        this.state = state;
        this.statusType = ReferenceDataItemDownloadStatusType.ENQUEUED;
    }

    /**
     * Any exception, including the IllegalArgumentException for an unknown action, ends the item
     * as FAILED with the exception's message, which may be null.
     */
    @Override
    public void run() {
        try {
            this.execute();
        } catch (final Exception e) {
            this.fail(e.getMessage(), e);
        }
    }

    /**
     * A cancel requested before the first run makes that run return without touching the task;
     * later runs go straight to the switch.
     */
    private void execute() throws Exception {
        this.stateLock.lock();
        try {
            if (this.notStarted) {
                this.notStarted = false;
                if (this.cancelRequested) {
                    return;
                }
            }
        } finally {
            this.stateLock.unlock();
        }
        switch (this.state) {
        case START:
            this.start();
            break;
        case RESUME:
            this.resumeActivity();
            break;
        case RETRY:
            this.retryActivity();
            break;
        default:

            throw new IllegalArgumentException("Unexpected action " + this.state);
        }
    }

    private void start() throws Exception {
        this.activity.start();
    }

    private void resumeActivity() throws Exception {
        this.activity.resume();
    }

    private void retryActivity() throws Exception {
        this.activity.retry();
    }

    /**
     * The outgoing task's fraction is banked before the swap. The state is set to START so that
     * the next run starts the new task, and then the manager is told.
     */
    @Override
    public void attach(final AbstractDownloadTask newActivity) {
        this.progress += this.activity.getFraction();
        this.activity = newActivity;
        this.scheduler.lockWrite();
        try {
            this.state = DownloadAction.START;
        } finally {
            this.scheduler.unlockWrite();
        }
        this.manager.onItemUpdated(this);
    }

    protected void setActivity(final DownloadTask activity) {
        this.activity = activity;
    }

    public DownloadTask getActivity() {
        return this.activity;
    }

    /**
     * Always returns null, and setProperty stores nothing, so no property survives through this
     * context.
     */
    @Override
    public String getProperty(final String key) {
        return null;
    }

    @Override
    public void setProperty(final String key, final String value) {

    }

    /**
     * The status is persisted and the scheduler is told the item finished before any listener
     * hears of it.
     */
    @Override
    public void cancel() {
        this.updateStatus(ReferenceDataItemDownloadStatusType.CANCELLED);
        for (final DownloadListener listener : this.listeners) {
            listener.onCancelled();
        }
    }

    /**
     * Unlike cancel, fail and complete, this does not mark the item finished with the scheduler.
     */
    @Override
    public void suspend() {
        this.scheduler.lockWrite();
        try {
            this.setStatusType(ReferenceDataItemDownloadStatusType.SUSPENDED);
            this.manager.saveState();
        } finally {
            this.scheduler.unlockWrite();
        }
        for (final DownloadListener listener : this.listeners) {
            listener.onSuspended();
        }
    }

    @Override
    public void fail(final String message, final Exception ex) {
        this.failedMessage = message;
        this.updateStatus(ReferenceDataItemDownloadStatusType.FAILED);
        for (final DownloadListener listener : this.listeners) {
            listener.onFailed(message, ex);
        }
    }

    @Override
    public void complete() {
        this.updateStatus(ReferenceDataItemDownloadStatusType.COMPLETED);
        for (final DownloadListener listener : this.listeners) {
            listener.onCompleted();
        }
    }

    /**
     * Holds the write lock across the status change, markFinished and saveState, so readers see
     * them together.
     */
    private void updateStatus(final ReferenceDataItemDownloadStatusType type) {
        this.scheduler.lockWrite();
        try {
            this.setStatusType(type);
            this.scheduler.markFinished(this.itemId);
            this.manager.saveState();
        } finally {
            this.scheduler.unlockWrite();
        }
    }

    @Override
    public Collection<DownloadListener> getListeners() {
        return this.listeners;
    }

    /**
     * Example: with 0.5 banked and a current task at fraction 0.4 and weight 0.5, this returns 0.5
     * + 0.2 = 0.7.
     */
    @Override
    public double getProgress() {
        return this.progress + this.activity.getFraction() * this.activity.getWeight();
    }

    @Override
    public ReferenceDataItemDownloadStatusType getStatusType() {
        return this.statusType;
    }

    @Override
    public String getCurrentActivity() {
        return this.activity.getCurrentActivity();
    }

    @Override
    public String getFailedMessage() {
        return this.failedMessage;
    }
}
