/*
 * Imports an ACE assembly file. The stream is parsed into a list-building target that keeps only
 * non-empty clusters, and the collected clusters are returned as one read-mapping object. If no
 * clusters were found, an empty array is returned. If the work is interrupted, null is returned.
 * The target is cleaned up on every exit path, including failures.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ListBuilderSequenceClusterTarget;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ClusterBasedReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

public class AceImportPlugin extends ImportPlugin {
    public static final String PLUGIN_GROUP = "progene";

    public ClcFileFilter createFileFilter() {
        return new AceFileFilter();
    }

    public boolean useCustomProgressMeasuring() {
        return true;
    }

    public boolean isHidden() {
        return ProgramInfo.isDrugDiscoveryProduct() || ProgramInfo.isCancerProduct();
    }

    public ClcObject[] doImport(BufferedInputStream is, String objectName, Activity activity) throws IOException, ParseException, PersistenceException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        // The forNonEmptyClusters target is why a file whose clusters are all empty ends with a
        // cluster count of zero and an empty result.
        ListBuilderSequenceClusterTarget builderTarget = ListBuilderSequenceClusterTarget.forNonEmptyClusters();
        try {
            AceFormatParser.parse(reader, builderTarget, activity);

            if (builderTarget.getClusterCount() == 0) {
                return new ClcObject[0];
            }

            ClusterBasedReadMappingObject result = builderTarget.createClusterSource();
            try {
                // The object name is applied only when the result is a cluster list, inside a
                // no-undo block. Other result kinds are returned without objectName applied.
                if (result instanceof SequenceClusterList) {
                    ((AssemblySequenceClusterSource)result).startNoUndoBlock();
                    ((AssemblySequenceClusterSource)result).setName(objectName);
                    ((AssemblySequenceClusterSource)result).endNoUndoBlock();
                }
            } catch (InterruptedException e) {
                throw e;
            }
            return new ClcObject[] {
                    result
            };
        } catch(InterruptedException e) {
            // Interruption during parsing or naming is turned into a null result instead of an
            // exception.
            return null;
        } finally {
            // Cleanup runs after the result has been created, so the returned object must not
            // depend on anything cleanup releases.
            builderTarget.cleanup();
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
