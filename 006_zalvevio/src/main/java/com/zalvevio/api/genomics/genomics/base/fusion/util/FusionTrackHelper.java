/*
 * Holds shared constants for fusion tracks and a helper that walks a region's intervals in strand
 * order. On the minus strand the intervals are buffered and reversed; otherwise the region's own
 * iterator is returned.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FusionTrackHelper {

    /**
     * Track type whose only feature type is FUSION.
     */
    public static final FeatureTrackType FUSION_TRACK_TYPE = FeatureTrackType.of(CreateSet.of(FeatureTypes.FUSION));
    public static final String FUSION_NAME_SEPARATOR = "-";


    public static Iterator<Interval> getStrandAwareIntervalIterator(Region region){
        Region.Strand strand = region.getStrand();
        boolean strandIsMinus = strand == Region.Strand.MINUS;
        return reverseIntervalsIfMinusStrand(region.getIntervalIterator(), strandIsMinus);
    }

    /**
     * The minus-strand branch drains the whole iterator into a list first, so memory grows with
     * the interval count; for example, intervals A, B, C come back as C, B, A.
     */
    private static Iterator<Interval> reverseIntervalsIfMinusStrand(Iterator<Interval> intervalIterator, boolean strandIsMinus) {
        if(strandIsMinus){
            List<Interval> reverseIntervals = new ArrayList<>();
            while (intervalIterator.hasNext()){
                Interval next = intervalIterator.next();
                reverseIntervals.add(next);
            }
            Collections.reverse(reverseIntervals);
            intervalIterator = reverseIntervals.iterator();
        }
        return intervalIterator;
    }
}
