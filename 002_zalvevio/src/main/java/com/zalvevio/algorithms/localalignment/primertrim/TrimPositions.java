/*
 * Gives trim bounds in the match's direction, and a feature's start and end as the outermost
 * positions of its region.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;

final class TrimPositions
{
    static int getTrimStart( final LocalCursor cursor )
    {
        // For a reversed match the ends swap; for example, mainStart 10 and mainEnd 40 give a trim
        // start of 40 and a trim end of 10.
        return !cursor.matchIsReversed() ? cursor.mainStart() : cursor.mainEnd();
    }

    static int getTrimEnd( final LocalCursor cursor )
    {
        return !cursor.matchIsReversed() ? cursor.mainEnd() : cursor.mainStart();
    }

    static int getFeatureEnd( final Feature feature )
    {
        return feature.getRegion().getLastPos().getMax();
    }

    static int getFeatureStart( final Feature feature )
    {
        return feature.getRegion().getFirstPos().getMin();
    }
}
