/*
 * Export context that also supplies a MetadataLookup to the code it is passed to during export.
 */
package com.zalvevio.api.clc.base.algo.export.pdf;

import com.zalvevio.api.base.io.ExportContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;

public interface ClcExportContext extends ExportContext {
    public MetadataLookup getMetadataLookup();
}
