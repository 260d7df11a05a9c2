package com.zalvevio.api.clc.base.workflow.metadata;

import java.util.Collection;

/** Implementation of {@link WorkflowResultConstantMetadataSource} that returns the constant metadata entries given to it at construction. */
public class GivenWorkflowResultConstantMetadataSource implements WorkflowResultConstantMetadataSource {
    private final Collection<? extends MetadataColumnAndValue> constantMetadataEntries;

    /**
     * The collection is stored as given, not copied. Changes the caller makes later show up in
     * getConstantMetadataEntries, and null is returned as null.
     */
    public GivenWorkflowResultConstantMetadataSource(Collection<? extends MetadataColumnAndValue> constantMetadataEntries) {
        this.constantMetadataEntries = constantMetadataEntries;
    }

    @Override
    public Collection<? extends MetadataColumnAndValue> getConstantMetadataEntries() {
        return this.constantMetadataEntries;
    }
}
