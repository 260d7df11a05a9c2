/*
 * Defines how a workflow result metadata table is filled. Once the persistence invoker and table
 * name are set, a caller gets a value builder in one of two ways. forObject starts values for an
 * object, and modifyRow edits an existing row. The caller then sets column values by chaining
 * setMetadataValue and ends with finish. Callback and MetadataValueBuilderCallback are the hooks
 * for saving a new table object and for hearing about newly added rows.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

public interface WorkflowResultMetadataBuilder {
  public static final String DEFAULT_TABLE_NAME = "Workflow Result Metadata";
  /**
   * Evaluates to "Partial Workflow Result Metadata".
   */
  public static final String SUB_WORKFLOW_TABLE_NAME_PREFIX = "Partial " + DEFAULT_TABLE_NAME; // prefix to use for partial results of a subworkflow
  public static final String METADATA_ROLE = "Result data";

  
  public void setPersistenceInvoker(WorkflowPersistenceInvoker invoker);
  
  public void setMetadataTableName(String name);

  public MetadataForObjectBuilder forObject(ClcObject object);
  
  public MetadataColumnValuesBuilder modifyRow(ResultRowIdentifier identifier);
  
  public static interface MetadataColumnValuesBuilder {
    public MetadataColumnValuesBuilder setMetadataValue(String columnName, MetadataValue value);
    public void finish() throws WorkflowResultMetadataBuilderException;
  }
  
  /**
   * Has no methods of its own. Callers only hold identifiers and pass them back to modifyRow.
   */
  public static interface ResultRowIdentifier {
  }
  
  public static interface MetadataForObjectBuilder  extends MetadataColumnValuesBuilder {
    /**
     * Narrows the return type so a chain of setMetadataValue calls can still reach setCallback.
     */
    public MetadataForObjectBuilder setMetadataValue(String columnName, MetadataValue value);

    public MetadataForObjectBuilder setCallback(MetadataValueBuilderCallback callback);
  }


  public static interface Callback {
    public void saveNewMetadataTable(MetadataTableObject tableObject) throws Exception;
  }
  
  public static interface MetadataValueBuilderCallback {
    /**
     * The identifier it receives has the type modifyRow accepts.
     */
    public void onNewRowAdded(ResultRowIdentifier rowIdentifier);
  }
}
