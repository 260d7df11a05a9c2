/*
 * A do-nothing WorkflowResultMetadataCombiner. Setters and recording calls are ignored, and
 * isNotEmpty reports false. No table name is ever claimed. The three result methods throw instead
 * of returning. WorkflowResultMetadataCombinerProvider returns its shared instance when the real
 * combiner class cannot be loaded or built.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

public class NullWorkflowResultMetadataCombiner implements WorkflowResultMetadataCombiner {
  /**
   * One shared instance is enough because the class has no fields and every method either ignores
   * its input or answers a constant.
   */
  public static final WorkflowResultMetadataCombiner NULL_INSTANCE = new NullWorkflowResultMetadataCombiner();

  
  @Override
  public void setPersistenceInvoker(WorkflowPersistenceInvoker persistenceInvoker) {
    // ignore
  }

  @Override
  public void addSourceMetadataTable(MetadataTableObject metadataTable) {
    // ignore
  }

  
  @Override
  public String getMetadataTableNameForSubWorkflow(Workflow subWorkflow) {
    // It still returns a name, so callers get a non-null string. For example, a sub-workflow named
    // "Align" yields "resultFromNullCombiner-Align". A null subWorkflow throws
    // NullPointerException here.
    return "resultFromNullCombiner-" + subWorkflow.getName();
  }

  @Override
  public boolean isMetadataTableNameForAnySubWorkflow(String metadataTableName) {
    // No name is claimed, not even one that getMetadataTableNameForSubWorkflow produced, because
    // this combiner never creates any tables.
    return false;
  }
  
  @Override
  public void processResults() throws WorkflowResultMetadataCombinerException {
    // ignore
  }

  @Override
  public void recordMoveToRealOutput(Workflow subWorkflow, String subworkflowOutputName, WorkflowElement destination) {
    // ignore
  }
  
  @Override
  public void setOriginalWorkflow(Workflow workflow) {
    // ignore
  }
  
  @Override
  public boolean isNotEmpty() {
    return false;
  }

  @Override
  public MetadataTableObject buildTable() throws WorkflowResultMetadataCombinerException {
    // There is nothing to build. isNotEmpty returns false here, so this is reached only by a
    // caller that does not gate on that check.
    throw new WorkflowResultMetadataCombinerException("Did not expect this to be called");
  }

  @Override
  public void addAssociations() throws WorkflowResultMetadataCombinerException {
    throw new WorkflowResultMetadataCombinerException("Did not expect this to be called");
  }

  @Override
  public void deleteSubResultMetadataTables() throws WorkflowResultMetadataCombinerException {
    throw new WorkflowResultMetadataCombinerException("Did not expect this to be called");
  }

}
