/*
 * Accepts every metadata value and discards it, so callers can report values without checking for
 * a receiver.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

public class NullMetadataValueReceiver implements MetadataValueReceiver {

    public static final MetadataValueReceiver NULL_INSTANCE = new NullMetadataValueReceiver();

    @Override
    public void setMetadataValue(String columnName, MetadataValue value) {
        // ignore
    }
}
