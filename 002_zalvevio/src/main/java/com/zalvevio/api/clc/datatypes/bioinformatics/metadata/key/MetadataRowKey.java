package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;

/**
 * Template for a key that references metadata rows.
 *
 *
 */
public interface MetadataRowKey
    extends Key<MetadataRowReference>
{

}
