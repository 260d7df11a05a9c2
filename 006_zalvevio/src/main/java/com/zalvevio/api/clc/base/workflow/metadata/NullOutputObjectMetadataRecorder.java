/*
 * Hands out inert views of an output-object recorder: a constant-metadata consumer, a per-object
 * receiver and a lookup, each the shared null instance of its type. Callers can use these views
 * without first checking whether real recording is available.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NullMetadataLookup;

public class NullOutputObjectMetadataRecorder implements OutputObjectMetadataRecorder {

  /**
   * Returned by OutputObjectMetadataRecorderProvider.newProvider when the real recorder class
   * cannot be loaded or constructed.
   */
  public static final OutputObjectMetadataRecorder NULL_INSTANCE = new NullOutputObjectMetadataRecorder();

  @Override
  public WorkflowResultMetadataHandler.MetadataConsumer asConstantMetadataConsumer() {
    return WorkflowResultMetadataHandler.NullConstantMetadataConsumer.NULL_INSTANCE;
  }

  @Override
  public MetadataValuePerObjectByIdReceiver asMetadataValuePerObjectReceiver() {
    return NullMetadataValuePerObjectReceiver.NULL_INSTANCE;
  }

  @Override
  public MetadataLookup asMetadataLookup() {
    return NullMetadataLookup.NULL_INSTANCE;
  }
}
