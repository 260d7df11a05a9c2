/*
 * Single callback through which metadata values are delivered for individual objects, one column
 * at a time.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Receives metadata values for individual objects.
 */
public interface MetadataValuePerObjectReceiver {

    void setMetadataValue(ClcObject object, String columnName, MetadataValue value);

}
