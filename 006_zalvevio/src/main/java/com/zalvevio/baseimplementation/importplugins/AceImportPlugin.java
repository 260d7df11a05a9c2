package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ListBuilderSequenceClusterTarget;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.baseimplementation.importplugins.filters.AceFileFilter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

/**
 * Import plugin for ACE files.
 */
public class AceImportPlugin
        extends ImportPlugin {

    public static final String PLUGIN_GROUP = "progene";

    public AceImportPlugin() {
    }

    public ClcFileFilter createFileFilter() {
        return new AceFileFilter();
    }

    /**
     * Progress is reported through the Activity handed to AceReader rather than measured by the
     * framework.
     */
    public boolean useCustomProgressMeasuring() {
        return true;
    }

    /**
     * Read an ACE file into program. Create a new list of contigs.
     *
     * @param input    Stream to read from
     * @param name     Suggested name for the resulting object
     * @param activity Activity for reporting progress and checking for interruptions
     * @return an array containing the imported cluster source, an empty array if there are no clusters,
     *         or null if the import was cancelled
     * @throws java.io.IOException if there is a problem reading from the input stream
     * @throws java.text.ParseException
     *          if the input cannot be parsed
     * @throws com.zalvevio.api.base.persistence.PersistenceException
     *          if the imported data cannot be stored
     */
    public ClcObject[] doImport(BufferedInputStream input, String name, Activity activity)
            throws IOException, ParseException, PersistenceException {
        // Decodes using the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        ListBuilderSequenceClusterTarget target = ListBuilderSequenceClusterTarget.forNonEmptyClusters();
        try {
            // Read data into the target
            AceReader.read(reader, target, activity);

            // An empty array, not null, means the file held no clusters. Null is reserved for
            // cancellation.
            int nClusters = target.getClusterCount();
            if (nClusters == 0) return new ClcObject[0];

            AssemblySequenceClusterSource source = target.createClusterSource();

            // The suggested name is applied only to SequenceClusterList sources. The rename
            // happens inside a no-undo block.
            if (source instanceof SequenceClusterList) {
                source.startNoUndoBlock();
                source.setName(name);
                source.endNoUndoBlock();
            }

            return new ClcObject[]{source};
        }

        catch (InterruptedException e) {
            // An interruption is how the Activity signals cancellation, and the caller reads null
            // as "cancelled".
            return null;// cancellation - ignore exception
        }

        finally {
            // Clean up the target
            target.cleanup();
        }

    }

    public String getClassKey() {
        return "ace";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "ACE Importer 2";
    }

}
