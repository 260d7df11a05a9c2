/*
 * Combines the metadata tables found in a workflow's results once execution finishes.
 * finishedExecution asks the combiner to process the results and, if anything was found, builds
 * one table, passes it to the subclass's saveTable, adds associations and deletes the sub-result
 * tables, in that order. Each step catches its own exception, reports it through metadataException
 * and skips the remaining steps. When nothing was found but processing succeeded, emptyTable is
 * called and the sub-result tables are still deleted.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowExecutionAdapter;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

import java.util.List;

import org.slf4j.Logger;

/**
 * When extended, allows to combine all metadata in a workflow into
 * a single metadata table, using the
 * {@link WorkflowResultMetadataCombiner}.
 */
public abstract class CombineMetadataExecutionListener extends WorkflowExecutionAdapter {

    private static final Logger LOGGER =
        ClcLogger.getLogger(ClcLogger.Workflow, CombineMetadataExecutionListener.class);

    private final WorkflowResultMetadataCombiner resultMetadataCombiner;

    public CombineMetadataExecutionListener(WorkflowResultMetadataCombiner resultMetadataCombiner) {
        this.resultMetadataCombiner = resultMetadataCombiner;
    }

    /**
     * By default this logs a warning; subclasses can override it to report failures differently.
     */
    protected void metadataException(String message, Exception e) {
        LOGGER.warn(message, e);
    }

    protected abstract void saveTable(
        MetadataTableObject metadataTable
    ) throws InterruptedException, Exception;

    /**
     * Hook that runs only when processing succeeded but found no metadata; it does nothing by
     * default.
     */
    protected void emptyTable() {
    }

    @Override
    public void finishedExecution(List<Throwable> throwables) {
        // Recorded so that, when the combiner is empty after processResults threw, cleanup is
        // skipped and no sub-result tables are deleted.
        boolean processResultsSucceeded;

        try {
            // first get the information: what tables to combine and how?
            resultMetadataCombiner.processResults();
            processResultsSucceeded = true;
        } catch (Exception e) {
            String message = "Failed to determine how to combine metadata tables: " + e.getMessage();
            metadataException(message, e);
            processResultsSucceeded = false;
        }

        // Checked whether or not processResults threw, so a non-empty combiner is built from in
        // either case.
        if (resultMetadataCombiner.isNotEmpty()) {
            // ok, we found and analyzed some metadata tables. Build the
            // combined table
            MetadataTableObject metadataTable;
            try {
                metadataTable = resultMetadataCombiner.buildTable();
            } catch (Exception e) {
                String message = "Failed to build metadata table: " + e.getMessage();
                metadataException(message, e);
                return;
            }

            // post it!
            try {
                saveTable(metadataTable);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                String message = "Failed to post metadata table: " + e.getMessage();
                metadataException(message, e);
                return;
            }

            // add associations
            try {
                resultMetadataCombiner.addAssociations();
            } catch (Exception e) {
                String message = "Failed to add associations to metadata table: " + e.getMessage();
                metadataException(message, e);
                return;
            }

            // delete the old metadata tables
            try {
                // Reached only if build, save and associations all succeeded, so the sub-result
                // tables are removed only after their combined table has been saved.
                resultMetadataCombiner.deleteSubResultMetadataTables();
            } catch (Exception e) {
                String message = "Failed to remove sub-metadata tables: " + e.getMessage();
                metadataException(message, e);
                return;
            }
        }
        else {
            if (processResultsSucceeded) {
                emptyTable();
                // even if no metadata found, the sub-result tables
                // are cleaned up
                try {
                    resultMetadataCombiner.deleteSubResultMetadataTables();
                } catch (Exception e) {
                    String message = "Failed to remove sub-metadata tables: " + e.getMessage();
                    metadataException(message, e);
                    return;
                }
            }
        }
    }

}
