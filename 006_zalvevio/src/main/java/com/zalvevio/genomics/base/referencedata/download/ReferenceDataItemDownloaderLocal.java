/*
 * Keeps a registry of item download jobs, split into active and finished, guarded by the
 * registry's read/write lock, and runs at most five jobs at a time on a dedicated executor.
 * downloadItem deduplicates requests by path and target name so concurrent callers share one job.
 * Each control call looks up the token among active and finished jobs to pick its result. Every
 * change that can free or need a slot ends in fireJobAddedOrStatusChanged, which promotes enqueued
 * jobs to running under the write lock. Subclasses decide how jobs are created and when an item
 * counts as already present.
 */
package com.zalvevio.genomics.base.referencedata.download;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadRequest;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadResponse;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadStatus;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadStatusType;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadCancelResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadResumeResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadRetryResult;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceItemDownloadSuspendResult;
import com.zalvevio.genomics.base.referencedata.ReferenceDataJobs;
import com.zalvevio.genomics.base.referencedata.util.ReferenceDataExecutors;

import java.util.Collection;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

public abstract class ReferenceDataItemDownloaderLocal implements ReferenceDataItemDownloader {

    private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ReferenceDataItemDownloaderLocal.class);
    /**
     * Upper bound on jobs in RUNNING state at once; fireJobAddedOrStatusChanged only fills the
     * slots left below it.
     */
    public static final int MAX_CONCURRENT_DOWNLOADS = 5;

    /**
     * Token-indexed store of active and finished jobs; its lock also guards every status change
     * made in this class.
     */
    protected final ReferenceDataJobs<ReferenceDataItemDownloadJob> downloadItemJobs = new ReferenceDataJobs<ReferenceDataItemDownloadJob>();
    /**
     * Exposed through getJobExecutor; besides running jobs, its notify method re-enters the
     * scheduler of this instance.
     */
    protected final ReferenceDataItemDownloadJob.JobExecutor jobExecutor = new JobExecutorImpl();

    /**
     * This class only submits the returned job to the executor after fireJobAddedOrStatusChanged
     * finds it ENQUEUED.
     */
    protected abstract ReferenceDataItemDownloadJob createNewItemDownloadJob(ReferenceDataItemDownloadRequest request, BiomedicalReferenceDataItemDownloadCallback callback) throws ReferenceDataItemDownloadException;
    /**
     * Consulted before any locking; true ends downloadItem without creating or touching a job.
     */
    protected abstract boolean isItemDownloaded(ReferenceDataItemDownloadRequest request) throws ReferenceDataItemDownloadException;

    protected ReferenceDataItemDownloadJob.JobExecutor getJobExecutor() {
        return jobExecutor;
    }

    private void lockForWrite() {
        downloadItemJobs.lockForWrite();
    }

    private void unlockForWrite() {
        downloadItemJobs.unlockForWrite();
    }

    private void lockForRead() {
        downloadItemJobs.lockForRead();
    }

    private void unlockForRead() {
        downloadItemJobs.unlockForRead();
    }


    @Override
    public ReferenceDataItemDownloadResponse downloadItem(ReferenceDataItemDownloadRequest request, BiomedicalReferenceDataItemDownloadCallback callback) throws ReferenceDataItemDownloadException {

        //Check outside lock first
        if (isItemDownloaded(request)) {
            return ReferenceDataItemDownloadResponse.alreadyDownloaded();
        }

        // Jobs are matched by path and target name only, so two requests for the same destination
        // share one job even if their URLs differ.
        ReferenceDataItemKey key = new ReferenceDataItemKey(request.getPath(), request.getTargetName());
        lockForWrite();
        try {
            //Check inside lock to prevent race conditions
            ReferenceDataItemDownloadJob existingJob = findJobDownloadingItem(key);
            if (existingJob != null) {
                // The new caller's callback joins the existing job, and the caller gets that job's
                // token instead of a new one.
                existingJob.addCallback(callback);
                String existingToken = existingJob.getToken();
                if (existingJob.hasStatus(ReferenceDataItemDownloadStatusType.SUSPENDED)) {
                    // If job has been suspended by a different download request, ensure it is resumed. Is that reasonable?
                    resumeItem(existingToken);
                }
                return ReferenceDataItemDownloadResponse.alreadyDownloading(existingToken);
            }

            ReferenceDataItemDownloadJob newJob = createNewItemDownloadJob(request, callback);
            String newToken = newJob.getToken();
            downloadItemJobs.addJob(newToken, newJob);
            // Registering first lets the scheduler see the new job; if it is ENQUEUED and fewer
            // than five jobs run, it is started within this call.
            fireJobAddedOrStatusChanged();
            return ReferenceDataItemDownloadResponse.started(newToken);

        } finally {
            unlockForWrite();
        }
    }

    @Override
    public ReferenceDataItemDownloadStatus queryDownloadItemStatus(String token) {
        ReferenceDataItemDownloadJob job = queryDownloadItemJob(token);
        if (job != null) {
            return job;
        }
        //Job does not exist (or does no longer exist). So create artificial unknown status to return to client.
        return JobNotFoundReferenceDataItemDownloadStatus.INSTANCE;
    }

    //NOTE: May be called by subclasses
    protected ReferenceDataItemDownloadJob queryDownloadItemJob(String token) {
        lockForRead();
        try {
            ReferenceDataItemDownloadJob activeJob = downloadItemJobs.lookupActiveJob(token);
            if (activeJob != null) {
                return activeJob;
            }
            ReferenceDataItemDownloadJob finishedJob = downloadItemJobs.lookupFinishedJob(token);
            if (finishedJob == null) {
                return null;
            }
            return finishedJob;
        } finally {
            unlockForRead();
        }
    }

    @Override
    public ReferenceItemDownloadCancelResult cancelItem(String token) {
        // The token is checked against active jobs, then finished ones, then reported NOT_FOUND.
        // Holding the write lock keeps a job from moving between the two sets during the check.
        lockForWrite();
        try {
            ReferenceDataItemDownloadJob activeJob = downloadItemJobs.lookupActiveJob(token);
            if (activeJob != null) {
                // A false from cancel means the job is still active but refused, which is reported
                // as CANNOT_CANCEL rather than NOT_FOUND.
                boolean cancelRequested = activeJob.cancel();
                if (cancelRequested) {
                    return ReferenceItemDownloadCancelResult.CANCEL_REQUESTED;
                }
                //Job was found but no longer actively running
                return ReferenceItemDownloadCancelResult.CANNOT_CANCEL;
            }
            ReferenceDataItemDownloadJob finishedJob = downloadItemJobs.lookupFinishedJob(token);
            if (finishedJob != null) {
                return ReferenceItemDownloadCancelResult.ALREADY_STOPPED;
            }
            return ReferenceItemDownloadCancelResult.NOT_FOUND;

        } finally {
            unlockForWrite();
        }
    }

    @Override
    public ReferenceItemDownloadSuspendResult suspendItem(String token) {
        lockForWrite();
        try {
            ReferenceDataItemDownloadJob activeJob = downloadItemJobs.lookupActiveJob(token);
            if (activeJob != null) {
                // Checking the status first makes a second suspend of the same job answer
                // ALREADY_SUSPENDED without asking the job again.
                if (activeJob.hasStatus(ReferenceDataItemDownloadStatusType.SUSPENDED)) {
                    return ReferenceItemDownloadSuspendResult.ALREADY_SUSPENDED;
                }
                boolean suspendRequested = activeJob.suspend();
                if (suspendRequested) {
                    return ReferenceItemDownloadSuspendResult.SUSPEND_REQUESTED;
                }
                //Not be able to suspend, probably because job is queued (the activity is not running) or suspend is not supported
                return ReferenceItemDownloadSuspendResult.CANNOT_SUSPEND;
            }
            ReferenceDataItemDownloadJob finishedJob = downloadItemJobs.lookupFinishedJob(token);
            if (finishedJob != null) {
                return ReferenceItemDownloadSuspendResult.ALREADY_STOPPED;
            }
            return ReferenceItemDownloadSuspendResult.NOT_FOUND;

        } finally {
            unlockForWrite();
        }
    }

    @Override
    public ReferenceItemDownloadResumeResult resumeItem(String token) {
        lockForWrite();
        try {
            ReferenceDataItemDownloadJob activeJob = downloadItemJobs.lookupActiveJob(token);
            if (activeJob != null) {
                // Only a SUSPENDED active job can resume; any other active job, and every finished
                // one, gives NOT_SUSPENDED.
                if (activeJob.hasStatus(ReferenceDataItemDownloadStatusType.SUSPENDED)) {
                    //Flag to resume - does not necessarily start job immediately (it will be enqueued)
                    activeJob.requestResume();
                    fireJobAddedOrStatusChanged(); //Provoke start
                    return ReferenceItemDownloadResumeResult.RESUME_REQUESTED;
                }
                return ReferenceItemDownloadResumeResult.NOT_SUSPENDED;
            }
            ReferenceDataItemDownloadJob finishedJob = downloadItemJobs.lookupFinishedJob(token);
            if (finishedJob != null) {
                return ReferenceItemDownloadResumeResult.NOT_SUSPENDED;
            }
            return ReferenceItemDownloadResumeResult.NOT_FOUND;

        } finally {
            unlockForWrite();
        }
    }

    @Override
    public ReferenceItemDownloadRetryResult retryItem(String token) {
        lockForWrite();
        try {
            // Retry looks in finished jobs first, the reverse of the other calls, because only a
            // finished job in FAILED state may be retried.
            ReferenceDataItemDownloadJob finishedJob = downloadItemJobs.lookupFinishedJob(token);
            if (finishedJob != null) {
                if (finishedJob.hasStatus(ReferenceDataItemDownloadStatusType.FAILED)) {
                    //Flag to retry - does not necessarily start job immediately (it will be enqueued)
                    finishedJob.requestRetry();
                    // The job must be back in the active set before scheduling, because
                    // fireJobAddedOrStatusChanged only scans active jobs.
                    downloadItemJobs.moveFromFinishedBackToActive(token);
                    fireJobAddedOrStatusChanged(); //NOTE: Provoke start

                    return ReferenceItemDownloadRetryResult.RETRY_REQUESTED;
                }
                return ReferenceItemDownloadRetryResult.NOT_FAILED;
            }
            ReferenceDataItemDownloadJob activeJob = downloadItemJobs.lookupActiveJob(token);
            if (activeJob != null) {
                return ReferenceItemDownloadRetryResult.NOT_FAILED; //NOTE: Not as such failed as it is (might be) running...
            }

            return ReferenceItemDownloadRetryResult.NOT_FOUND;

        } finally {
            unlockForWrite();
        }
    }

    /**
     * Only active jobs are scanned, so an item whose job has finished or failed is served by a
     * fresh job on the next request.
     */
    private ReferenceDataItemDownloadJob findJobDownloadingItem(ReferenceDataItemKey key) {
        Collection<ReferenceDataItemDownloadJob> activeJobs = downloadItemJobs.getActiveJobs();
        for (ReferenceDataItemDownloadJob each : activeJobs) {
            if (each.isForItemKey(key)) {
                return each;
            }
        }
        return null;
    }

    /**
     * Needs the write lock, which each caller in this class holds; checkHasWriteLock enforces it.
     */
    protected void fireJobAddedOrStatusChanged() {
        downloadItemJobs.checkHasWriteLock();

        // Example: with 3 jobs RUNNING, availableSlotsCount is 5 - 3 = 2, so at most the first two
        // ENQUEUED jobs in iteration order are switched to RUNNING and submitted. With 5 running,
        // nothing starts.
        int runningCount = 0;
        Collection<ReferenceDataItemDownloadJob> activeJobs = downloadItemJobs.getActiveJobs();
        for (ReferenceDataItemDownloadJob each : activeJobs) {
            if (each.hasStatus(ReferenceDataItemDownloadStatusType.RUNNING)) {
                runningCount += 1;
            }
        }
        int availableSlotsCount = MAX_CONCURRENT_DOWNLOADS - runningCount;

        //Start enqueued items based on availability
        if (availableSlotsCount > 0) {
            //Fill out to any/all available slots
            int added = 0;
            for (ReferenceDataItemDownloadJob job : activeJobs) {
                if (job.hasStatus(ReferenceDataItemDownloadStatusType.ENQUEUED)) {
                    // The status is set before submission, so a later scheduling pass no longer
                    // sees the job as ENQUEUED and does not submit it twice.
                    job.changeStatusTo(ReferenceDataItemDownloadStatusType.RUNNING);
                    ReferenceDataItemDownloadJob.JobExecutor je = getJobExecutor();
                    je.execute(job);
                    added += 1;
                    // Stops once the free slots are used; further enqueued jobs wait for the next
                    // call.
                    if (added == availableSlotsCount) {
                        break;
                    }
                }
            }
            if (added > 0) {
                LOGGER.debug("Started working on " + added + " jobs out of " + availableSlotsCount + " available");
            }
        }
    }

    /**
     * Stateless singleton returned for unknown tokens: zero progress, UNKNOWN type, a fixed
     * activity text and no failure message.
     */
    private static class JobNotFoundReferenceDataItemDownloadStatus implements ReferenceDataItemDownloadStatus {

        public static final JobNotFoundReferenceDataItemDownloadStatus INSTANCE = new JobNotFoundReferenceDataItemDownloadStatus();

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
     * Sends jobs to one executor per downloader instance and lets a job ask the outer downloader
     * to schedule again.
     */
    private class JobExecutorImpl implements ReferenceDataItemDownloadJob.JobExecutor {

        private final Executor executor = ReferenceDataExecutors.create("refdata-download");

        @Override
        public void execute(ReferenceDataItemDownloadJob job) {
            executor.execute(job);
        }

        @Override
        public void notifyJobAddedOrStatusChanged() {
            // The caller must already hold the registry's write lock, because
            // fireJobAddedOrStatusChanged checks for it.
            ReferenceDataItemDownloaderLocal.this.fireJobAddedOrStatusChanged();
        }
    }
}
