/*
 * Mapper that returns each feature's region, so generic mapping helpers can pull regions out of
 * feature collections.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

class FeatureTools$2
    implements Mapper<Feature, Region>
{
    public Region getMappingOf(Feature f)
    {
        return f.getRegion();
    }
}
