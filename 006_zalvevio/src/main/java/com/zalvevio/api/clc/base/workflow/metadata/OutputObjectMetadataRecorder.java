/*
 * Offers three views of one output-object metadata recorder: a constant consumer, a per-object
 * receiver and a lookup.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;

public interface OutputObjectMetadataRecorder {

  WorkflowResultMetadataHandler.MetadataConsumer asConstantMetadataConsumer();

  MetadataValuePerObjectByIdReceiver asMetadataValuePerObjectReceiver();

  MetadataLookup asMetadataLookup();

}
