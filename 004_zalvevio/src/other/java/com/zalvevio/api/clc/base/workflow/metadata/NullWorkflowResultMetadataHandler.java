/*
 * A WorkflowResultMetadataHandler whose methods all do nothing. Code can call it unconditionally
 * without checking whether metadata handling is active.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.free.datatypes.ClcObject;

public class NullWorkflowResultMetadataHandler implements WorkflowResultMetadataHandler {
  /**
   * The class holds no state, so one object is reused wherever a handler is needed.
   */
  public static final WorkflowResultMetadataHandler NULL_INSTANCE = new NullWorkflowResultMetadataHandler();
  
  
  @Override
  public void addMetadata(ClcObject object, WorkflowConnection connection) {
    // ignore
  }
  
  @Override
  public void addMetadataToCopy(ClcObject outputObject, ClcObject copy, WorkflowConnection connection) {
    // ignore
  }

  @Override
  public void addMetadataMissingConnection(ClcObject outputObject) {
    // ignore
  }

  @Override
  public void recordMoveToRealOutput(String subworkflowOutputName, WorkflowElement destination) {
    // ignore
  }

  @Override
  public void setDontIgnoreCrossOutput(boolean value) {
    // ignore
  }

  @Override
  public void finish() {
    // ignore
  }
  
  @Override
  public MetadataValueReceiver asMetadataValueReceiver() {
    // It returns the matching no-op receiver rather than null, so callers can use the result
    // directly without a null check.
    return NullMetadataValueReceiver.NULL_INSTANCE;
  }
  
  @Override
  public void registerConstantMetadataConsumer(MetadataConsumer consumer) {
    // ignore
  }
  

}
