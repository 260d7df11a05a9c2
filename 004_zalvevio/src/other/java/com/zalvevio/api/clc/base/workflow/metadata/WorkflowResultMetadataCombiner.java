/*
 * Merges metadata tables produced by sub-workflows into one result table. Some methods record
 * input: source tables, moves of sub-workflow outputs to real outputs, and the original workflow.
 * Others produce or clean up results: processResults, buildTable, addAssociations and
 * deleteSubResultMetadataTables. The name methods let the combiner pick and recognise its
 * per-sub-workflow table names.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

public interface WorkflowResultMetadataCombiner {
  public void setPersistenceInvoker(WorkflowPersistenceInvoker persistenceInvoker);

  public void addSourceMetadataTable(MetadataTableObject metadataTable);

  public void recordMoveToRealOutput(Workflow subWorkflow, String subworkflowOutputName, WorkflowElement destination);

  public void setOriginalWorkflow(Workflow workflow);

  public String getMetadataTableNameForSubWorkflow(Workflow subWorkflow);

  /**
   * Answers whether a table name is one this combiner uses for a sub-workflow's table.
   */
  public boolean isMetadataTableNameForAnySubWorkflow(String metadataTableName);

  public void processResults() throws WorkflowResultMetadataCombinerException;

  public boolean isNotEmpty();

  public MetadataTableObject buildTable() throws WorkflowResultMetadataCombinerException;

  public void addAssociations() throws WorkflowResultMetadataCombinerException;

  public void deleteSubResultMetadataTables() throws WorkflowResultMetadataCombinerException;
  
}
