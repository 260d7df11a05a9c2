/*
 * Attaches workflow result metadata to output objects as they pass through workflow connections.
 * It also covers copies of objects and objects that arrive with no connection. The handler can
 * record moves of sub-workflow outputs to real outputs, register consumers of constant metadata,
 * and expose itself as a MetadataValueReceiver. MetadataConsumer and a do-nothing consumer are
 * nested here so callers have a non-null default.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

public interface WorkflowResultMetadataHandler {
  public static interface MetadataConsumer {
    /**
     * Receives the object, the column name and that column's constant value.
     */
    public void recordMetadata(ClcObject objectReference, String columnName, MetadataValue constantValue);
  }
  
  
  /* >=================================================
   * API
   * =================================================
   */
  
  public void addMetadata(ClcObject object, WorkflowConnection connection);

  public void addMetadataToCopy(ClcObject outputObject, ClcObject copy, WorkflowConnection connection);
  
  public void addMetadataMissingConnection(ClcObject outputObject);

  public void recordMoveToRealOutput(String subworkflowOutputName, WorkflowElement destination);

  public void setDontIgnoreCrossOutput(boolean dontIgnore);
  
  public void registerConstantMetadataConsumer(MetadataConsumer consumer);
  
  public MetadataValueReceiver asMetadataValueReceiver();
  
  public void finish();

  
  /* >=================================================
   * null instance
   * =================================================
   */
  
  public static class NullConstantMetadataConsumer implements MetadataConsumer {
    /**
     * A shared instance that discards every record. It holds no state, so one object serves all
     * callers.
     */
    public static final MetadataConsumer NULL_INSTANCE = new NullConstantMetadataConsumer();
    
    @Override
    public void recordMetadata(ClcObject objectReference, String columnName, MetadataValue constantValue) {
      // ignore
    }
  }
}
