package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnReference;

/**
 * Template for a key that references metadata columns.
 *
 */
public interface MetadataColumnKey
    extends Key<MetadataColumnReference>
{


}
