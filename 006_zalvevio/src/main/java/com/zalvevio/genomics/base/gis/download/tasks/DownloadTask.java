/*
 * Runs the download of one source as a Callable. It gets a ProtocolDownload from the provider,
 * keyed by the source and its name, and runs it with the activity. Every reporter then hears the
 * outcome along with the source and organism. The downloader's result and source location are
 * wrapped in a DownloadResult. A user abort is reported but not rethrown, so the call still
 * returns a result. Download and source failures are reported and then rethrown.
 */
package com.zalvevio.genomics.base.gis.download.tasks;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.download.DownloadFailureException;
import com.zalvevio.api.clc.download.FileSource;
import com.zalvevio.api.clc.download.ProtocolDownload;
import com.zalvevio.api.clc.download.SourceDownloadException;
import com.zalvevio.api.clc.download.UserAbortedDownloadException;
import com.zalvevio.genomics.base.gis.download.DownloadReporter;
import com.zalvevio.genomics.base.gis.download.DownloadResult;
import com.zalvevio.genomics.base.gis.download.ProtcolDownloadProvider;
import com.zalvevio.genomics.base.gis.download.model.SourceOrganism;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * IN is the kind of source to fetch and OUT is the type of the downloaded result.
 */
public final class DownloadTask<IN extends FileSource,OUT> implements Callable<DownloadResult<OUT>> {

    protected final IN source;
    protected final Activity activity;
    private final ProtcolDownloadProvider sourceDownloadProvider;
    private final Collection<DownloadReporter> reporter;
    /**
     * Used only to pass along to reporters.
     */
    private final SourceOrganism organism;

    public DownloadTask(IN source,
            Activity activity,
            ProtcolDownloadProvider sourceDownloadProvider,
            Collection<DownloadReporter> reporter,
            SourceOrganism organism) {

        this.source = source;
        this.activity = activity;
        this.sourceDownloadProvider = sourceDownloadProvider;
        this.reporter = reporter;
        this.organism = organism;
    }

    @Override
    public final DownloadResult<OUT> call() throws Exception {
        // A fresh downloader is created on each call.
        ProtocolDownload<OUT> downloader = this.sourceDownloadProvider.create(source, source.getName()) ;
        
        try {
            // The returned retry count is handed to every reporter on success.
            int retries = downloader.download(activity);
            for ( DownloadReporter each : reporter)
                each.reportSuccess(retries,source,organism);
        } catch (UserAbortedDownloadException t) {
            for ( DownloadReporter each : reporter)
                each.reportError(t,source,organism);
        }
        catch ( DownloadFailureException t ) {
            for ( DownloadReporter each : reporter)
                each.reportError(t,source,organism);
            // Rethrown after reporting, so whoever runs the Callable sees the failure.
            throw t ;     
        }
        catch ( SourceDownloadException t) {
            // Report and throw
            for ( DownloadReporter each : reporter)
                each.reportError(t,source,organism);
            
            throw t ;
        }
        // Reached only after a successful download or a user abort.
        return new DownloadResult<>(downloader.result(), downloader.sourceLocation()) ;
    }
}
