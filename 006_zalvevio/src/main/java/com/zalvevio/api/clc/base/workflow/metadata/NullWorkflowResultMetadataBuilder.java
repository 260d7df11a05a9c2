/*
 * Builds no metadata. The persistence invoker and table name setters ignore their arguments, and
 * forObject and modifyRow both return one shared builder whose setters return itself. finish does
 * nothing, so the usual sequence of configuring, filling values per object or row, then finishing
 * runs without writing any table.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

public class NullWorkflowResultMetadataBuilder implements WorkflowResultMetadataBuilder {

  public static final WorkflowResultMetadataBuilder NULL_INSTANCE = new NullWorkflowResultMetadataBuilder();


  @Override
  public void setPersistenceInvoker(WorkflowPersistenceInvoker persistenceInvoker) {

  }

  @Override
  public void setMetadataTableName(String metadataTableName) {

  }

  @Override
  public MetadataForObjectBuilder forObject(ClcObject object) {
    return NullMetadataColumnValuesBuilder.NULL_INSTANCE;
  }

  @Override
  public MetadataColumnValuesBuilder modifyRow(ResultRowIdentifier rowIdentifier) {
    return NullMetadataColumnValuesBuilder.NULL_INSTANCE;
  }


  @Override
  public void finish() {

  }

  /**
   * Implements both the per-object and the per-row builder interfaces, so the single instance can
   * answer both forObject and modifyRow.
   */
  private static class NullMetadataColumnValuesBuilder implements MetadataColumnValuesBuilder,
                                                                  MetadataForObjectBuilder {

    public static final MetadataForObjectBuilder NULL_INSTANCE = new NullMetadataColumnValuesBuilder();

    /**
     * Returns this so chained setMetadataValue and setCallback calls keep working while every
     * value is dropped.
     */
    @Override
    public NullMetadataColumnValuesBuilder setMetadataValue(String columnName,
                                                            MetadataValue columnValue) {
      return this;
    }

    @Override
    public NullMetadataColumnValuesBuilder setCallback(MetadataValueBuilderCallback callback) {
      return this;
    }

    /**
     * Never throws despite the declared exception, so finishing a null builder cannot fail.
     */
    @Override
    public void finish() throws WorkflowResultMetadataBuilderException {

    }

  }
}
