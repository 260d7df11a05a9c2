/*
 * Orders features by the extent of their regions, then by the regions' text when distinct regions
 * share an extent, then by type and name.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Comparator;

class FeatureTools$11
    implements Comparator<Feature>
{

    public int compare(Feature f1, Feature f2)
    {
        Region r1 = f1.getRegion();
        Region r2 = f2.getRegion();
        // A negative difference means f1 starts earlier: a minimum of 10 against 20 gives -10, so
        // f1 sorts first.
        int d = r1.getFirstPos().getMin() - r2.getFirstPos().getMin();
        if(d != 0)
            return d;
        // When the starts tie, the feature whose last position ends sooner comes first.
        d = r1.getLastPos().getMax() - r2.getLastPos().getMax();
        if(d != 0)
            return d;
        d = r1.numIntervals() - r2.numIntervals();
        if(d != 0)
            return d;
        // Equal regions go straight on to the type comparison
        if(!r1.equals(r2))
        {
            // Text order only separates regions that are unequal yet match in start, end and
            // interval count.
            d = r1.toString().compareTo(r2.toString());
            if(d != 0)
                return d;
        }
        // Null.compare lets features with a null type or name still be ordered.
        d = Null.compare(f1.getType(), f2.getType());
        if(d != 0)
            return d;
        d = Null.compare(f1.getName(), f2.getName());
        if(d != 0)
            return d;
        return 0;
    }
}
