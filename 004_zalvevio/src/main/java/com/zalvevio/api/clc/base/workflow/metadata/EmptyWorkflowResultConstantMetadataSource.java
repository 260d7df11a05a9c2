/*
 * Supplies a constant-metadata source that never reports any entries.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import java.util.Collection;
import java.util.Collections;

/**
 * An empty constant metadata collection
 */
public class EmptyWorkflowResultConstantMetadataSource implements WorkflowResultConstantMetadataSource {
    /**
     * One shared instance is enough because the class holds no state.
     */
    public static final WorkflowResultConstantMetadataSource EMPTY_INSTANCE = new EmptyWorkflowResultConstantMetadataSource();
    @Override
    public Collection<MetadataColumnAndValue> getConstantMetadataEntries() {
        return Collections.emptySet();
    }
}
