/*
 * Second stage of an item download. It takes the file left by the download stage and inserts it
 * into reference persistence under the request's path, target name and location. Progress and stop
 * requests are tracked through a local GeneralActivity. A normal return and an interruption both
 * set completed and clean up the downloader, then report to the context as completed or cancelled.
 * Suspend is not supported, so the base-class defaults apply.
 */
package com.zalvevio.genomics.base.referencedata.download;

import com.zalvevio.api.base.process.GeneralActivity;
import com.zalvevio.api.clc.referencedata.ReferenceDataLocation;
import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadRequest;
import com.zalvevio.genomics.base.referencedata.ReferencePersistenceHandler;
import com.zalvevio.referencedata.ReferenceDataDownloadImplementor;

import java.io.File;

class ReferenceDataItemImportRunnable extends ReferenceDataItemDownloadRunnableBase {


    private final ReferenceDataDownloadImplementor downloader; //Needed to know downloaded file
    /**
     * Read once at construction only to name the activity; execute asks the downloader for the
     * file again.
     */
    private final File downloadedFile;
    private final GeneralActivity activity = new GeneralActivity(); //TODO: Take in parent activity?
    /**
     * Set by execute and read by cancel; once true, cancel returns false and no longer touches the
     * activity.
     */
    private boolean completed;

    public ReferenceDataItemImportRunnable(ReferenceDataItemDownloadRequest request, ReferenceDataItemDownloadContext context, ReferenceDataDownloadImplementor downloader) {
        super(request, context);
        this.downloader = downloader;
        downloadedFile = downloader.getDownloadedFile();
        activity.setCurrentActivity("Importing " + downloadedFile.getName());

    }

    @Override
    public String getDescription() {
        return activity.getCurrentActivity();
    }

    @Override
    public void execute() throws Exception {
        ReferencePersistenceHandler rph = context.getReferencePersistenceHandler();
        File file = downloader.getDownloadedFile();
        String path = request.getPath();
        String targetName = request.getTargetName();
        ReferenceDataLocation location = request.getLocation();
        try {
            // Any exception other than InterruptedException leaves execute without cleanup or a
            // context callback here and propagates to the caller.
            rph.insertNewReferenceFile(file, path, targetName, location, activity);
            completed = true;
            downloader.cleanup();
            context.onCompleted();
        } catch (InterruptedException e) {
            //Can check at specific intervals during import, to return without throwing exception (higher level)
            completed = true;
            downloader.cleanup();
            context.onCancelled();
        }
    }

    @Override
    public double getThisFractionOfTotalProgress() {
        // Import's share of the item's total progress; the download stage declares 0.7.
        return 0.30000000000000004;
    }

    @Override
    public double getProgress() {
        return activity.getProgress();
    }

    @Override
    public boolean cancel() {
        if (!completed) {
            // Cancel only flags the activity; execute then takes its InterruptedException branch
            // if the insert reacts to the stop by throwing it.
            activity.stopProcess();
            return true;
        }
        return false;
    }
}
