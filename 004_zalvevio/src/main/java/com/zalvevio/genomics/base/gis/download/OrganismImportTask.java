/*
 * A concrete import task over a fixed collection of sources. The item name is both the track-name
 * prefix passed to AbstractImportTask and the display name shown in status messages. getSources
 * returns the collection given to the constructor, whose first element decides the import type and
 * provider.
 */
package com.zalvevio.genomics.base.gis.download;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.genomics.base.gis.download.model.SourceOrganism;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

public class OrganismImportTask extends AbstractImportTask<Source> {
    private final String itemName;
    /**
     * Returned as given, not copied; processResults needs it to hold at least one source.
     */
    private final Collection<Source> sources;

    public OrganismImportTask(
            SourceOrganism organism,
            GenomeDownloadPart itemType,
            Activity activity,
            AlgoMessenger messenger,
            DownloadTaskFactory protocolDownloadFactory,
            ExecutorService executor,
            ApplicationContext appContext,
            SymbolTrack symbolTrack,
            String itemName,
            Collection<Source> sources,
            boolean deleteFiles
    ) {
        // itemName fills the trackNamePrefix slot, so every track name starts with it.
        super(organism, itemType, activity, messenger, protocolDownloadFactory, executor, appContext, symbolTrack, itemName, deleteFiles);
        this.itemName = itemName;
        this.sources = sources;
    }

    @Override
    protected String getDisplayName() {
        return itemName;
    }

    @Override
    public Collection<Source> getSources() {
        return sources;
    }
}
