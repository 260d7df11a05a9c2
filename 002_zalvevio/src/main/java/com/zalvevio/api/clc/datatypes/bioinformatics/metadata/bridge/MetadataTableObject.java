package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Data object holding a metadata table.
 */
public interface MetadataTableObject extends ClcObject
{
}
