package com.zalvevio.api.clc.base.workflow.metadata;

/**
 * Implemented by algorithms which can be given a source for the current metadata
 * of a workflow element.
 */
public interface CurrentMetadataLookupSettableAlgo {
    /**
     * Takes a source rather than a lookup, so the lookup is fetched only when needed and can fail
     * at that point.
     */
    void setCurrentMetadataLookupSource( CurrentMetadataLookupSource currentMetadataLookupSource );
}
