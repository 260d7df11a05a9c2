/*
 * Mapper that returns each feature's type string, as given by getType.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.util.Mapper;

class FeatureTools$3
    implements Mapper<Feature, String>
{
    public String getMappingOf(Feature f)
    {
        return f.getType();
    }
}
