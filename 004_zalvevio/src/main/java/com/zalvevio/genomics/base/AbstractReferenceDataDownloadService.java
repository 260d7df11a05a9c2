/*
 * Reference-data download service that keeps each download job in memory in a JobTracker and looks
 * jobs up by the token that startDownload returns. Each public operation takes the tracker's write
 * lock, or its read lock for lookups. It checks the active jobs first and then the finished ones,
 * and maps what it finds to a result value. startQueuedJobs caps concurrency: it promotes ENQUEUED
 * jobs to RUNNING until MAX_RUNNING jobs run, and hands each one to the listener, which submits it
 * to a named thread pool. Subclasses decide whether an item is already present and how a job is
 * built.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadRequest;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadResponse;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadStatus;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadStatusType;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadCancelResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadResumeResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadRetryResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadSuspendResult;

import java.util.Collection;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

public abstract class AbstractReferenceDataDownloadService implements ReferenceDataDownloadService{


    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Core, AbstractReferenceDataDownloadService.class);

    /**
     * Shared state for all operations, holding an active and a finished set keyed by token; every
     * access below goes through its read/write lock.
     */
    protected final JobTracker<ReferenceDataItemDownload> jobs = new JobTracker<ReferenceDataItemDownload>();

    /**
     * Limit on jobs in RUNNING status; startQueuedJobs counts those already running before it
     * promotes any more.
     */
    public static final int MAX_RUNNING = 5;
    /**
     * Receives each job that startQueuedJobs promotes and schedules it on the pool; subclasses
     * reach it through getListener().
     */
    protected final ReferenceDataItemDownload.ItemManager listener = new ExecutorJobListener();


    /**
     * Called before any lock is taken; a true result ends startDownload with no job created and no
     * token.
     */
    protected abstract boolean isAlreadyDownloaded(ReferenceDataItemDownloadRequest request) throws GenomicsException;
    /**
     * Called under the write lock with the caller's listener; the returned job's id becomes the
     * token that callers use for every later operation.
     */
    protected abstract ReferenceDataItemDownload createJob(ReferenceDataItemDownloadRequest request, DownloadListener downloadListener) throws GenomicsException;


    protected ReferenceDataItemDownload.ItemManager getListener() {
        return listener;
    }


    private void lockWrite() {
        jobs.lockWrite();
    }

    private void unlockWrite() {
        jobs.unlockWrite();
    }


    private void lockRead() {
        jobs.lockRead();
    }

    private void unlockRead() {
        jobs.unlockRead();
    }


    /**
     * {@inheritDoc }
     * <p>
     * This implementation will return {@link ReferenceDataItemDownloadResponse#alreadyDownloading(String)} if a
     * download with the same path and target name is in progress.
     * <p>
     * This implementation will return {@link ReferenceDataItemDownloadResponse#alreadyDownloaded()} if
     * {@link #isAlreadyDownloaded(ReferenceDataItemDownloadRequest)} reports the item as downloaded.
     */
    @Override
    public ReferenceDataItemDownloadResponse startDownload(ReferenceDataItemDownloadRequest request, DownloadListener listener) throws GenomicsException {
        // An item already on the system short-circuits the request, so nothing is registered in
        // the tracker.
        if(isAlreadyDownloaded(request)) {
            return ReferenceDataItemDownloadResponse.alreadyDownloaded();
        }
        // Requests with the same path and target name resolve to one job, so a duplicate request
        // joins it instead of starting a second download.
        JobKey key = new JobKey(request.getPath(), request.getTargetName());

        lockWrite();
        try {
            // Only active jobs are scanned, so a finished job with the same target does not stop a
            // new download from being created.
            final ReferenceDataItemDownload job = findJobFor(key);

            if(job != null) {
                // The new caller's listener is added to the existing job and the caller gets the
                // original token; if that job is suspended, this request also resumes it.
                job.addListener(listener);
                String token = job.getId();
                if(job.hasStatus(ReferenceDataItemDownloadStatusType.SUSPENDED)) {
                    resume(token);
                }

                return ReferenceDataItemDownloadResponse.alreadyDownloading(token);
            }

            final ReferenceDataItemDownload newItem = createJob(request, listener);
            String token = newItem.getId();
            // The job is registered as active before startQueuedJobs runs, so the new job can be
            // started at once when fewer than MAX_RUNNING jobs are running.
            jobs.addActiveJob(token, newItem);
            startQueuedJobs();
            return ReferenceDataItemDownloadResponse.started(token);		    

        } finally {
            unlockWrite();
        }

    }

    /**
     * {@inheritDoc }
     * <p>
     * This implementation will return information from the jobs kept in memory.
     */
    @Override
    public ReferenceDataItemDownloadStatus getStatus(String token) {

        // The job object itself serves as the status, so callers see live progress rather than a
        // copy.
        ReferenceDataItemDownload job = findJob(token);
        if(job != null) {
            return job;
        }

        // An unknown token yields a shared UNKNOWN status instead of null, so callers need no null
        // check.
        return UnknownDownloadStatus.INSTANCE;
    }    


    /**
     * Looks the token up under the read lock, active jobs first and then finished ones, and
     * returns null when neither holds it.
     */
    protected ReferenceDataItemDownload findJob(String token) {
        lockRead();
        try {
            ReferenceDataItemDownload download = jobs.getActiveJob(token);
            if(download != null) {
                return download;
            }

            download = jobs.getFinishedJob(token);

            if(download != null) {
                return download;
            }

            return null;
        } finally {
            unlockRead();
        }
    }


    /**
     * {@inheritDoc }
     * <p>
     * This implementation is a best-guess effort. If the task is running, then we signal a cancellation 
     * that will be processed at some time.
     * 
     */
    @Override
    public ReferenceItemDownloadCancelResult cancel(String token) {
        lockWrite();
        try {

            // Only an active job can be cancelled, and tryCancel decides whether it accepts; a
            // finished job reports ALREADY_STOPPED, and an unknown token reports NOT_FOUND.
            ReferenceDataItemDownload download = jobs.getActiveJob(token);
            if(download != null) {
                if(download.tryCancel()) {
                    return ReferenceItemDownloadCancelResult.CANCEL_REQUESTED;
                } else {
                    return ReferenceItemDownloadCancelResult.CANNOT_CANCEL;
                }
            }
            download = jobs.getFinishedJob(token);

            if(download != null) {
                return ReferenceItemDownloadCancelResult.ALREADY_STOPPED;
            }

            return ReferenceItemDownloadCancelResult.NOT_FOUND;

        } finally {
            unlockWrite();
        }
    }    


    /**
     * {@inheritDoc }
     * <p>
     * This implementation is a best-guess effort. If the task is running, then we signal a suspension 
     * that will be processed at some time.
     * 
     */
    @Override
    public ReferenceItemDownloadSuspendResult suspend(String token) {
        lockWrite();
        try {

            ReferenceDataItemDownload download = jobs.getActiveJob(token);
            if(download != null) {
                // This is checked before trySuspend, so a second suspend request reports
                // ALREADY_SUSPENDED instead of asking the job again.
                if(download.hasStatus(ReferenceDataItemDownloadStatusType.SUSPENDED)) {
                    return ReferenceItemDownloadSuspendResult.ALREADY_SUSPENDED;
                }

                if(download.trySuspend()) {
                    return ReferenceItemDownloadSuspendResult.SUSPEND_REQUESTED;
                } else {
                    return ReferenceItemDownloadSuspendResult.CANNOT_SUSPEND;
                }
            }
            download = jobs.getFinishedJob(token);

            if(download != null) {
                return ReferenceItemDownloadSuspendResult.ALREADY_STOPPED;
            }

            return ReferenceItemDownloadSuspendResult.NOT_FOUND;

        } finally {
            unlockWrite();
        }
    }

    @Override
    public ReferenceItemDownloadResumeResult resume(String token) {
        lockWrite();
        try {

            ReferenceDataItemDownload download = jobs.getActiveJob(token);
            if(download != null) {
                // Only a SUSPENDED active job is resumed; running and finished jobs both report
                // NOT_SUSPENDED.
                if(download.hasStatus(ReferenceDataItemDownloadStatusType.SUSPENDED)) {
                    download.resume();
                    // Resuming may return the job to the queue, so free slots are filled straight
                    // away.
                    startQueuedJobs();
                    return ReferenceItemDownloadResumeResult.RESUME_REQUESTED;                	
                } else {
                    return ReferenceItemDownloadResumeResult.NOT_SUSPENDED;
                }
            }
            download = jobs.getFinishedJob(token);

            if(download != null) {
                return ReferenceItemDownloadResumeResult.NOT_SUSPENDED;
            }

            return ReferenceItemDownloadResumeResult.NOT_FOUND;

        } finally {
            unlockWrite();
        }
    }    





    @Override
    public ReferenceItemDownloadRetryResult retry(String token) {
        lockWrite();
        try {

            // Failed jobs live among the finished ones, so they are searched first here, unlike
            // the other operations.
            ReferenceDataItemDownload download = jobs.getFinishedJob(token);
            
            if(download != null) {
                if(download.hasStatus(ReferenceDataItemDownloadStatusType.FAILED)) {
                    // Order matters: the job is reset, then moved back to the active set by
                    // reactivate, and only then can startQueuedJobs see it and promote it.
                    download.retry();
                    jobs.reactivate(token);
                    startQueuedJobs();
                    return ReferenceItemDownloadRetryResult.RETRY_REQUESTED;
                } else {
                    return ReferenceItemDownloadRetryResult.NOT_FAILED;
                }
            }
            download = jobs.getActiveJob(token);

            // An active job has not failed, so it cannot be retried.
            if(download != null) {

                return ReferenceItemDownloadRetryResult.NOT_FAILED;
            }

            return ReferenceItemDownloadRetryResult.NOT_FOUND;

        } finally {
            unlockWrite();
        }
    }


    /**
     * Linear scan of the active jobs that returns the first match; callers hold the write lock.
     */
    private ReferenceDataItemDownload findJobFor(JobKey key) {
        for(ReferenceDataItemDownload job : jobs.getActiveJobs()) {
            if(job.matchesTarget(key)) {
                return job;
            }
        }
        return null;
    }


    /**
     * Two passes over the active jobs: the first counts RUNNING ones, and the second promotes
     * ENQUEUED ones in iteration order. For example, with 3 running and 4 enqueued, availableSlots
     * is 2, so the first two enqueued jobs become RUNNING and the other two wait for a later call.
     */
    protected void startQueuedJobs() {
        jobs.assertWriteLockHeld();
        int running = 0;

        Collection<ReferenceDataItemDownload> activeJobs = jobs.getActiveJobs();

        for(ReferenceDataItemDownload job : activeJobs) {
            if(job.hasStatus(ReferenceDataItemDownloadStatusType.RUNNING)) {
                running++;
            }
        }

        int availableSlots = MAX_RUNNING - running;

        // With MAX_RUNNING or more jobs already running, nothing is promoted.
        if(availableSlots <= 0) {
            return;
        } 

        int started = 0;
        for(ReferenceDataItemDownload job : activeJobs) {		
            if(job.hasStatus(ReferenceDataItemDownloadStatusType.ENQUEUED)) {
                // The status is set before the job is handed to the listener, so the next count
                // includes it even if the job has not begun executing.
                job.setStatusType(ReferenceDataItemDownloadStatusType.RUNNING);
                getListener().onItemUpdated(job);
                started++;
                // availableSlots is at least 1 here, so checking after the increment never lets
                // more than availableSlots jobs start.
                if(started == availableSlots) {
                    break;
                }
            } 

        }

        if(started > 0) {
            LOG.debug("Started working on " + started + " jobs out of " + availableSlots + " available");
        }


    }

    /**
     * Shared placeholder status for tokens that match no job: zero progress, UNKNOWN type and no
     * failure message.
     */
    private static class UnknownDownloadStatus implements ReferenceDataItemDownloadStatus{

        public static final UnknownDownloadStatus INSTANCE = new UnknownDownloadStatus();

        @Override
        public double getProgress() {
            return 0;
        }

        @Override
        public ReferenceDataItemDownloadStatusType getStatusType() {
            return ReferenceDataItemDownloadStatusType.UNKNOWN;
        }

        @Override
        public String getCurrentActivity() {
            return "No such download job";
        }

        @Override
        public String getFailedMessage() {
            return null;
        }

    }

    /**
     * A non-static inner class, so it can reach startQueuedJobs of its service; each service
     * instance owns one pool.
     */
    private class ExecutorJobListener implements ReferenceDataItemDownload.ItemManager {

        private final Executor executor = ThreadPools.newNamedPool("refdata-download");

        @Override
        public void onItemUpdated(ReferenceDataItemDownload download) {
            // set to run at some time in the future
            executor.execute(download);
        }

        @Override
        public void saveState() {
            // Rechecks the queue so that freed slots can be given to waiting jobs.
            startQueuedJobs();
        }

    }

}
