/*
 * Collects and merges nothing: source tables, the persistence invoker, the original workflow and
 * recorded output moves are all ignored, and processResults and deleteSubResultMetadataTables do
 * nothing. isNotEmpty always reports false, while buildTable and addAssociations throw instead of
 * producing anything. Code that reaches those two must therefore be gated, for example on
 * isNotEmpty, when this combiner may be in use.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

public class NullWorkflowResultMetadataCombiner implements WorkflowResultMetadataCombiner {

  public static final WorkflowResultMetadataCombiner NULL_INSTANCE = new NullWorkflowResultMetadataCombiner();

  @Override
  public void setPersistenceInvoker(WorkflowPersistenceInvoker persistenceInvoker) {

  }

  @Override
  public void addSourceMetadataTable(MetadataTableObject metadataTable) {

  }

  @Override
  public void addAndKeepSourceMetadataTable(MetadataTableObject metadataTable) {

  }

  @Override
  public void enableEvictObjects(ApplicationContext applicationContext) {
  }

  /**
   * Derives the name from the sub-workflow's name, so a workflow named Trim gives
   * resultFromNullCombiner-Trim. A null workflow throws NullPointerException at getName.
   */
  @Override
  public String getMetadataTableNameForSubWorkflow(Workflow simpleWorkflow) {
    return "resultFromNullCombiner-" + simpleWorkflow.getName();
  }
  /**
   * No name is ever recognised as a sub-workflow table, not even one returned by
   * getMetadataTableNameForSubWorkflow above.
   */
  @Override
  public boolean isMetadataTableNameForAnySubWorkflow(String metadataTableName) {
    return false;
  }

  @Override
  public void processResults() throws WorkflowResultMetadataCombinerException {

  }

  @Override
  public void recordMoveToRealOutput(Workflow simpleWorkflow,
                                     String crossOutputElementName,
                                     WorkflowElement originalOutputElement) {

  }

  @Override
  public void setOriginalWorkflow(Workflow originalWorkflow) {

  }

  /**
   * Reports empty because nothing is ever collected. A caller that checks this first does not
   * reach the throwing buildTable.
   */
  @Override
  public boolean isNotEmpty() {
    return false;
  }

  /**
   * Throws a checked combiner exception rather than returning null, so an unexpected call surfaces
   * as a failure instead of a missing table.
   */
  @Override
  public MetadataTableObject buildTable() throws WorkflowResultMetadataCombinerException {
    throw new WorkflowResultMetadataCombinerException("Did not expect this to be called");
  }

  @Override
  public void addAssociations() throws WorkflowResultMetadataCombinerException {
    throw new WorkflowResultMetadataCombinerException("Did not expect this to be called");
  }

  @Override
  public void deleteSubResultMetadataTables() throws WorkflowResultMetadataCombinerException {
  }
}
