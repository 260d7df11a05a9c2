package com.zalvevio.api.base.algo.export.pdf;

import com.zalvevio.api.base.io.ExportContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;

/**
 * Export context that also provides a metadata lookup.
 */
public interface ClcExportContext extends ExportContext {
    /**
     * Adds metadata access on top of the base export context.
     */
    MetadataLookup getMetadataLookup();
}
