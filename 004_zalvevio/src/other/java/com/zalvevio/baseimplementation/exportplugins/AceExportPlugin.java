/*
 * Exports one assembly read cluster in ACE format. doExport casts each input to
 * AssemblySequenceClusterSource, and AceWriter receives the list together with the product name
 * and the current time. Output goes through a BufferedWriter that wraps the given stream.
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
import com.zalvevio.baseimplementation.importplugins.AceFileFilter;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AceExportPlugin extends ExportPlugin {
    public static final String PLUGIN_GROUP = "progene";

    public ClcFileFilter createFileFilter() {
        return new AceFileFilter();
    }


    @Override
    public String getClassKey() {
        return "ace";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getName() {
        return "ACE";
    }

    public String getDescription() {
        return "Export sequencing reads mapped to a reference or de novo contig in ACE format";
    }

    @Override public boolean canExport(Class<?>[] inputClasses) {
        // Accepts exactly one input class, which must be AssemblySequenceClusterSource or a
        // subtype of it; null or several classes are refused.
        return inputClasses != null && inputClasses.length == 1 && AssemblySequenceClusterSource.class.isAssignableFrom(inputClasses[0]);
    }

    /**
     * Describes the workflow input channel, typed to the same cluster source class that canExport
     * checks.
     */
    @Override public ChannelDescription<AssemblySequenceClusterSource> canExport() {
        return
            new ChannelDescription<>(
                "Sequencing Reads",
                "Sequencing Reads",
                AssemblySequenceClusterSource.class,
                "input-elements");
    }

    @Override public boolean doExport(
        ClcObject[] objects,
        BufferedOutputStream out,
        Map<String, Object> extraParams,
        Activity activity) throws IOException, PersistenceException
    {
        // No charset is given, so the platform default encoding is used.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
        List<AssemblySequenceClusterSource> seqs = new ArrayList<>(objects.length);
        for (ClcObject obj : objects) {
            // The cast depends on canExport having admitted only cluster sources; any other object
            // throws ClassCastException here.
            AssemblySequenceClusterSource seqGen = (AssemblySequenceClusterSource) obj;
            seqs.add(seqGen);
        }
        AceWriter writer = new AceWriter(ProgramInfo.getProductName(), new Date());
        writer.write(bw, seqs);
        // Write errors surface as exceptions; when writing finishes, the result is always true.
        return true;
    }
}
