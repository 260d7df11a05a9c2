/*
 * Fans each metadata value out to several receivers, calling setMetadataValue on every delegate in
 * iteration order with the same arguments.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

import java.util.Arrays;
import java.util.Collection;

public class CompositeMetadataValuePerObjectByIdReceiver implements MetadataValuePerObjectByIdReceiver {

    private final Collection<? extends MetadataValuePerObjectByIdReceiver> delegates;

    public CompositeMetadataValuePerObjectByIdReceiver(MetadataValuePerObjectByIdReceiver... delegates) {
        // Arrays.asList wraps the varargs array without copying it, so the delegate list has a
        // fixed size.
        this(Arrays.asList(delegates));
    }

    public CompositeMetadataValuePerObjectByIdReceiver(Collection<? extends MetadataValuePerObjectByIdReceiver> delegates) {
        this.delegates = delegates;
    }

    @Override
    public void setMetadataValue(String objectId, String columnName, MetadataValue metadataValue) {
        // An exception from one delegate stops the loop, so later delegates receive nothing.
        for (MetadataValuePerObjectByIdReceiver delegate : delegates) {
            delegate.setMetadataValue(objectId, columnName, metadataValue);
        }
    }

    public static CompositeMetadataValuePerObjectByIdReceiver of(MetadataValuePerObjectByIdReceiver... delegates) {
        return new CompositeMetadataValuePerObjectByIdReceiver(delegates);
    }

}
