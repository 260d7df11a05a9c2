/*
 * When a workflow run finishes, drives a result metadata combiner through a fixed sequence:
 * process the results, build a combined table, pass it to the subclass's saveTable, add
 * associations, and delete the per-result tables only if the workflow raised no exceptions. Each
 * failing step is sent to metadataException, which logs a warning unless overridden. Any failure
 * from the build step onward ends the sequence, so associations are never added for a table that
 * was not saved.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowExecutionAdapter;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

import java.util.List;

import org.slf4j.Logger;

/**
 * An execution listener which combines the metadata of the workflow results into a
 * MetadataTableObject and saves it when execution has finished.
 */
public abstract class CombineMetadataExecutionListener extends WorkflowExecutionAdapter {
    private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.Workflow, CombineMetadataExecutionListener.class );

    private final WorkflowResultMetadataCombiner resultMetadataCombiner;

    public CombineMetadataExecutionListener( WorkflowResultMetadataCombiner resultMetadataCombiner ) {
        this.resultMetadataCombiner = resultMetadataCombiner;
    }

    /**
     * Single reporting point for step failures; subclasses can override it to report differently
     * than a warning log.
     */
    protected void metadataException( String errorMessage, Exception exception ) {
        LOGGER.warn( errorMessage, exception );
    }

    /**
     * Method intended to be called to do the actual "storing" of the generated metadata table object.
     * 
     * @param metadataTable A MetadataTableObject with the new metadata for all data objects
     * @throws Exception
     */
    protected abstract void saveTable( MetadataTableObject metadataTable ) throws InterruptedException, Exception;

    @Override
    public void finishedExecution( List<Throwable> workflowExceptions ) {
        // A failure here is reported but does not end the method; isNotEmpty below still decides
        // whether a table is built.
        try {
            resultMetadataCombiner.processResults();
        } catch ( Exception ex ) {
            metadataException( "Failed to determine how to combine metadata tables: " + ex.getMessage(), ex );
        }

        // Nothing is built or saved when the combiner holds no metadata.
        if ( resultMetadataCombiner.isNotEmpty() ) {
            MetadataTableObject combinedTable;
            try {
                combinedTable = resultMetadataCombiner.buildTable();
            } catch ( Exception ex ) {
                metadataException( "Failed to build metadata table: " + ex.getMessage(), ex );
                return;
            }

            
            try {
                saveTable( combinedTable );
            } catch ( InterruptedException ie ) {
                // Interruption is not reported as a metadata failure; the method returns without
                // adding associations or deleting tables.
                return;                
            } catch ( Exception ex ) {
                metadataException( "Failed to post metadata table: " + ex.getMessage(), ex );
                return;
            }                  
            
            try {
                // Runs only after saveTable has returned normally.
                resultMetadataCombiner.addAssociations();
            } catch ( Exception ex ) {
                metadataException( "Failed to add associations to metadata table: " + ex.getMessage(), ex );
                return;
            }

            // When any workflow exception occurred, the sub-result tables are left in place.
            if ( workflowExceptions.isEmpty() ) {
                try {
                    resultMetadataCombiner.deleteSubResultMetadataTables();
                } catch ( Exception ex ) {
                    metadataException( "Failed to remove sub-metadata tables: " + ex.getMessage(), ex );             
                }
            }
        }
    }
}
