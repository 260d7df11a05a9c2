/*
 * Exports a single alignment in Phylip format. Unlike the other alignment exporters, it builds the
 * whole Phylip text as one string and then writes it in a single call. The file filter is the
 * PhylipFilter that is also used on the import side.
 */
package com.zalvevio.baseimplementation.exportplugins.alignment;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.importplugins.filters.PhylipFilter;
import com.zalvevio.baseimplementation.importplugins.parsers.phylip.PhylipAlignWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * Export Phylip format.
 */
public class PhylipExportPlugin extends AbstractAlignmentExportPlugin {


    public ClcFileFilter createFileFilter() {
        // A new PhylipFilter is created on each call.
        return new PhylipFilter();
    }


    public void write(Writer writer, Alignment alignment, Activity act) throws IOException, PersistenceException, InterruptedException {
        // The complete text is held in memory before any of it is written, so memory use grows
        // with the size of the alignment.
        String rep = PhylipAlignWriter.toPhylip(alignment, act);
        // Nothing reaches the writer until toPhylip has returned.
        writer.write(rep);

    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "Phylip";
    }

    public String getDescription() {
        return "Export alignments in Phylip format";
    }

    public String getClassKey() {
        return "phylip";
    }


}
