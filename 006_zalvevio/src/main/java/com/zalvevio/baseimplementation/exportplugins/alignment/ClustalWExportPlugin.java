/*
 * Exports a single alignment in ClustalW format. The base class supplies the writer, and write
 * hands the alignment and its activity to ClustalWriter, which produces the text. This subclass
 * adds only the file filter and the plugin's metadata.
 */
package com.zalvevio.baseimplementation.exportplugins.alignment;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.importplugins.parsers.clustal.ClustalWriter;

import java.io.IOException;
import java.io.Writer;

/**
 *
 * ClustalW Export plugin.
 *
 */
public class ClustalWExportPlugin extends AbstractAlignmentExportPlugin {


    public ClcFileFilter createFileFilter() {
        // A new filter is built on each call; it matches the aln extension.
        return new ClcFileFilter(new String[]{"aln"}, "Clustal Alignment (.aln)");

    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "ClustalW";
    }

    public String getDescription() {
        return "Export alignments in ClustalW format";
    }

    public String getClassKey() {
        return "clustalw";
    }

    @Override
    public void write(Writer writer, Alignment alignment, Activity act) throws
        IOException, PersistenceException, InterruptedException {
        // The activity is passed on, so the stop checks and progress reports come from
        // ClustalWriter.
        ClustalWriter.writeClustal(writer, alignment, act);

    }


}
