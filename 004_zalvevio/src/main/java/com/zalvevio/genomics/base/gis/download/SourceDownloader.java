/*
 * Downloads one source as a Callable. It builds a ProtocolDownload from the factory and runs it
 * under the activity. It tells every listener whether the download succeeded or failed, then wraps
 * the protocol's result and source location in a DownloadResult.
 */
package com.zalvevio.genomics.base.gis.download;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.download.DownloadFailureException;
import com.zalvevio.api.clc.download.ProtocolDownload;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.api.clc.download.SourceDownloadException;
import com.zalvevio.api.clc.download.UserAbortedDownloadException;
import com.zalvevio.genomics.base.gis.download.model.SourceOrganism;

import java.util.Collection;
import java.util.concurrent.Callable;

public final class SourceDownloader<IN extends Source, OUT> implements Callable<DownloadResult<OUT>> {
    protected final IN source;
    protected final Activity activity;
    private final ProtocolDownloadFactory protocolFactory;
    private final Collection<DownloadListener> listeners;
    private final SourceOrganism organism;

    public SourceDownloader(IN source,
                            Activity activity,
                            ProtocolDownloadFactory protocolFactory,
                            Collection<DownloadListener> listeners,
                            SourceOrganism organism) {
        this.source = source;
        this.activity = activity;
        this.protocolFactory = protocolFactory;
        this.listeners = listeners;
        this.organism = organism;
    }

    @Override
    public final DownloadResult<OUT> call() throws Exception {
        // The source's name is passed along with the source when the protocol download is created.
        final ProtocolDownload protocol = protocolFactory.createDownload(source, source.getName());
        try {
            int downloadResult = protocol.download(activity);
            for (DownloadListener listener : listeners) {
                listener.onSuccess(downloadResult, source, organism);
            }
        } catch (UserAbortedDownloadException e) {
            for (DownloadListener listener : listeners) {
                listener.onFailure(e, source, organism);
            }
        } catch (DownloadFailureException e) {
            for (DownloadListener listener : listeners) {
                listener.onFailure(e, source, organism);
            }
            // Download and source failures are rethrown after the listeners are told, so the
            // caller's future completes exceptionally.
            throw e;
        } catch (SourceDownloadException e) {
            for (DownloadListener listener : listeners) {
                listener.onSourceFailure(e, source, organism);
            }
            throw e;
        }
        // The result's name is the protocol's source location, which AbstractImportTask matches
        // against Source.getLocation to find each file's source name.
        return new DownloadResult<>(protocol.result(), protocol.sourceLocation());
    }
}
