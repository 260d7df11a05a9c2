/*
 * Exports sequencing-read clusters, either reads mapped to a reference or a de novo contig, as ACE
 * text. canExport accepts only one type, AssemblySequenceClusterSource or a subtype, and the
 * channel description names that same input type. doExport wraps the output stream in a writer and
 * casts every object to that type. It then passes the whole list to AceWriter in one call,
 * together with the product name and the current time.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.baseimplementation.importplugins.filters.AceFileFilter;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Export plugin for ACE files.
 *
 */
public class AceExportPlugin extends ExportPlugin {

    public static final String PLUGIN_GROUP = "progene";

    public ClcFileFilter createFileFilter() {
        return new AceFileFilter();
    }

    public String getClassKey() {
        return "ace";
    }

    public double getVersion() {
        return 1;
    }

    public String getName() {
        return "ACE";
    }

    public String getDescription() {
        return "Export sequencing reads mapped to a reference or de novo contig in ACE format";
    }


    /**
     * True only for a non-null array of length one whose element is AssemblySequenceClusterSource
     * or a subtype, so an empty or longer array yields false.
     */
    public boolean canExport(final Class<?>[] objectTypes) {

        return objectTypes != null &&
                objectTypes.length == 1 &&
                AssemblySequenceClusterSource.class.isAssignableFrom(objectTypes[0]);
    }

    @Override
    public ChannelDescription<AssemblySequenceClusterSource> canExport() {
        return new ChannelDescription<AssemblySequenceClusterSource>("Sequencing Reads", "Sequencing Reads", AssemblySequenceClusterSource.class, "input-elements");
    }


    public boolean doExport(final ClcObject[] objects, final BufferedOutputStream stream, final Map<String, Object> properties, final Activity act) throws IOException, PersistenceException {

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
        List<AssemblySequenceClusterSource> clusters = new ArrayList<AssemblySequenceClusterSource>(objects.length);
        for (ClcObject o : objects) {
            // The cast is unchecked, so an object of any other type raises ClassCastException
            // here; canExport is what keeps inputs to the cluster type.
            clusters.add((AssemblySequenceClusterSource) o);
        }
        // A new AceWriter is built for each call, using the product name and the time of this
        // call.
        new AceWriter(ProgramInfo.getProductName(), new Date()).write(
                writer, clusters
        );
        return true;
    }
}
