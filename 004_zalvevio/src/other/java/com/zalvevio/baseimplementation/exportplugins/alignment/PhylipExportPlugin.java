/*
 * Exports a single alignment in Phylip format, using the shared PhylipFileFilter for file
 * selection. The base class checks the input and closes the output; the other methods supply the
 * name, description, version and the key "phylip".
 */
package com.zalvevio.baseimplementation.exportplugins.alignment;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.importplugins.PhylipFileFilter;
import com.zalvevio.baseimplementation.importplugins.PhylipWriter;

import java.io.IOException;
import java.io.Writer;

public class PhylipExportPlugin extends AbstractAlignmentExportPlugin {

    public ClcFileFilter createFileFilter() {
        return new PhylipFileFilter();
    }

    @Override
    public void writeAlignment(Writer writer, Alignment alignment, Activity process) throws IOException, PersistenceException, InterruptedException {
        // Builds the full Phylip text as one string first and then writes it in a single call,
        // instead of handing the writer on as the Clustal and MSF plugins do.
        writer.write(PhylipWriter.toPhylipString(alignment, process));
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

    @Override
    public String getClassKey() {
        return "phylip";
    }
}
