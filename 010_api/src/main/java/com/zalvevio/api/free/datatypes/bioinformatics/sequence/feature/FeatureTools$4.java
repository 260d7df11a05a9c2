/*
 * Comparator that hands the ordering of two features to FeatureTools.compareFeatures.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import java.util.Comparator;

class FeatureTools$4
    implements Comparator<Feature>
{
    public int compare(Feature o1, Feature o2)
    {
        return FeatureTools.compareFeatures(o1, o2);
    }
}
