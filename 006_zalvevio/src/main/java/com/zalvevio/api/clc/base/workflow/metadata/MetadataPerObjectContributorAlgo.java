package com.zalvevio.api.clc.base.workflow.metadata;

/** Implement this on an algorithm that contributes metadata values per object. */
public interface MetadataPerObjectContributorAlgo {

    /**
     * Set the source of the receiver for per-object metadata values
     *
     * @param source {@link MetadataValuePerObjectReceiverSource}
     */
    void setMetadataValuePerObjectReceiverSource(MetadataValuePerObjectReceiverSource source);
}
