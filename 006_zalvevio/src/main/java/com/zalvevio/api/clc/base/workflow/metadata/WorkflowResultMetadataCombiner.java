package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

/**
 * Merges sub-workflow metadata tables into one. Set the persistence invoker before processResults,
 * and add all source tables before processResults combines them.
 */
public interface WorkflowResultMetadataCombiner {
	
	
	
	/**
	 * Sets the persistence invoker. Must be called before calling
	 * processResults() for the first time.
	 * 
	 * @param persistenceInvoker
	 */
	public void setPersistenceInvoker(WorkflowPersistenceInvoker persistenceInvoker);
	
	/**
	 * Adds a metadata table from a subworkflow to this resultMetadataCombiner.
	 * 
	 * @param metadataTable
	 */
	public void addSourceMetadataTable(MetadataTableObject metadataTable);
	
	/**
	 * Adds and keeps a metadata table from a subworkflow to this resultMetadataCombiner.
	 * 
	 * The metadata table is kept as is!
	 * 
	 * @param metadataTable
	 */
	public void addAndKeepSourceMetadataTable(MetadataTableObject metadataTable);
	
	/**
	 * Enables evicting of sub result metadata tables from memory.
	 * 
	 * Should only be used, if the sub result metadata tables is not needed after the call to processResults().
	 * 
	 * @param applicationContext
	 */
	public void enableEvictObjects(ApplicationContext applicationContext);
	
	/**
	 * Notifies the combiner that an element has been moved to a real output.
	 * @param originWorkflow
	 * @param outputName
	 * @param originElement
	 */
	public void recordMoveToRealOutput(Workflow originWorkflow, String outputName, WorkflowElement originElement);
	
	/**
	 * Sets the original workflow.
	 * 
	 * @param originalWorkflow
	 */
	public void setOriginalWorkflow(Workflow originalWorkflow);
	
	/**
	 * Names returned here are the ones isMetadataTableNameForAnySubWorkflow is meant to recognise,
	 * so the two must stay consistent.
	 */
	public String getMetadataTableNameForSubWorkflow(Workflow subworkflow);
	
	/**
	 * @param metadataTableName
	 * @return whether metadataTableName is the table name for any subworkflow, of which results
	 * should be combined by this combiner
	 */
	public boolean isMetadataTableNameForAnySubWorkflow(String metadataTableName);
	
	/** Combines metadata from metadata tables that have been added using {@link #addAndKeepSourceMetadataTable(MetadataTableObject)}
	 * or {@link #addSourceMetadataTable(MetadataTableObject)}.
	 * 
	 * @throws WorkflowResultMetadataCombinerException 
	 */
	public void processResults() throws WorkflowResultMetadataCombinerException;
	
	/**
	 * @return false, if not a single row of data has been found for any metadata table that has been added.
	 */
	public boolean isNotEmpty();
	
	/**
	 * Throws the unchecked WorkflowResultMetadataCombinerException. Use isNotEmpty to learn
	 * whether any added table contributed a row.
	 */
	public MetadataTableObject buildTable() throws WorkflowResultMetadataCombinerException;
	
	
	
	
	/**
	 * Also throws the unchecked combiner exception on failure.
	 */
	public void addAssociations() throws WorkflowResultMetadataCombinerException;



	/**
	 * Tables added through addAndKeepSourceMetadataTable are documented to be kept as is.
	 * enableEvictObjects is likewise limited to tables not needed after processResults.
	 */
	public void deleteSubResultMetadataTables() throws WorkflowResultMetadataCombinerException;
}
