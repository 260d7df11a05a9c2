/*
 * Exports a single alignment as a Clustal .aln file by passing the writer to ClustalWriter, while
 * the base class checks the input and closes the output. The other methods supply the file filter,
 * name, description, version and the key "clustalw".
 */
package com.zalvevio.baseimplementation.exportplugins.alignment;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.importplugins.ClustalWriter;

import java.io.IOException;
import java.io.Writer;

public class ClustalWExportPlugin extends AbstractAlignmentExportPlugin {

    public ClcFileFilter createFileFilter() {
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

    @Override
    public String getClassKey() {
        return "clustalw";
    }

    @Override
    public void writeAlignment(final Writer writer, final Alignment alignment,final Activity process)
            throws IOException, PersistenceException, InterruptedException {
        // All the formatting happens in ClustalWriter; this method adds nothing to the text
        // itself.
        ClustalWriter.writeAlignment(writer, alignment, process);
    }
    
}
