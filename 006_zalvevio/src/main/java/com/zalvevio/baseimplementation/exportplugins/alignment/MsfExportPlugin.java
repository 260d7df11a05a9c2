/*
 * Exports a single alignment in GCG MSF format. The base class supplies the writer, and write
 * hands the alignment and its activity to MsfWriter, which produces the text. This subclass adds
 * only the file filter and the plugin's metadata.
 */
package com.zalvevio.baseimplementation.exportplugins.alignment;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.importplugins.parsers.msf.MsfWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * Export MSF format.
 *
 */
public class MsfExportPlugin extends AbstractAlignmentExportPlugin {

    public ClcFileFilter createFileFilter() {
        // A new filter is built on each call; it matches the msf extension.
        return new ClcFileFilter(new String[]{"msf"}, "GCG Alignment (.msf)");
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "GCG alignment";
    }

    public String getDescription() {
        return "Export alignments in MSF format as specified in the GCG Wisconsin package";
    }

    public String getClassKey() {
        return "msf";
    }

    @Override
    public void write(Writer writer, Alignment alignment, Activity act) throws IOException, PersistenceException, InterruptedException {

        // The activity is passed on, so the stop checks and progress reports come from MsfWriter.
        MsfWriter.writeMsf(writer, alignment, act);

    }


}
