/*
 * Exports a single alignment in GCG MSF format by passing the writer to MsfWriter, while the base
 * class checks the input and closes the output. The other methods give the .msf file filter,
 * display name, description, version and the key "msf".
 */
package com.zalvevio.baseimplementation.exportplugins.alignment;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.importplugins.MsfWriter;

import java.io.IOException;
import java.io.Writer;

public class MsfExportPlugin extends AbstractAlignmentExportPlugin {

    public ClcFileFilter createFileFilter() {
        String[] extensions = {"msf"};
        String description = "GCG Alignment (.msf)";
        return new ClcFileFilter(extensions, description);
    }

    public double getVersion() {
        return 1;
    }

    public String getName() {
        return "GCG alignment";
    }

    public String getDescription() {
        return "Export alignments in MSF format as specified in the GCG Wisconsin package";
    }

    @Override
    public String getClassKey() {
        return "msf";
    }

    @Override
    public void writeAlignment(final Writer writer, final Alignment alignment, final Activity activity) throws IOException, PersistenceException, InterruptedException {
        // The whole MSF layout comes from MsfWriter; the activity is passed along unchanged.
        MsfWriter.writeMsf(writer, alignment, activity);
    }
}
