package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;

/**
 * Intended to be obtained from {@link OutputObjectMetadataRecorderProvider}.
 * Records metadata for output objects and exposes it both as a constant metadata consumer
 * and as a {@link MetadataLookup}.
 */
public interface OutputObjectMetadataRecorder {
  
  /**
   * @return this recorder as a consumer of constant metadata
   */
  public WorkflowResultMetadataHandler.MetadataConsumer asConstantMetadataConsumer();

  /**
   * @return this recorder as a {@link MetadataLookup}
   */
  public MetadataLookup asMetadataLookup();
}
