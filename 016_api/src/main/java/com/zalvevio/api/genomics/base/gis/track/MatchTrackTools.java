/*
 * Builds a frequency distribution of match lengths over every tracklet of a match track. It walks
 * tracklets, then each scattered local alignment in a tracklet, then each child alignment, adding
 * one length per child. The class holds no state and cannot be instantiated.
 */
package com.zalvevio.api.genomics.base.gis.track;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * Provides algorithms operating on match tracks.
 */
public class MatchTrackTools
{
    private MatchTrackTools()
    {
        // not to be instantiated
    }

    public static FrequencyDistribution getReadLengthsFrequencyDistribution(MatchTrack matchTrack)
    {
        FrequencyDistribution frequencyDistribution = new FrequencyDistribution();

        for (MatchTracklet tracklet : matchTrack.getTracklets())
        {
            for (ScatteredLocalAlignment match : tracklet)
            {
                for (int childIndex = 0; childIndex < match.getChildLocalAlignmentCount(); childIndex++)
                {
                    // Consecutive separators bound each child, so child i spans separator i to
                    // separator i+1. With separators 0, 40 and 95, the two children add lengths 40
                    // and 55.
                    int matchStartIncludingUnaligned = match.getChildLocalAlignmentSeparator(childIndex);
                    int matchEndIncludingUnaligned = match.getChildLocalAlignmentSeparator(childIndex + 1);
                    frequencyDistribution.add(matchEndIncludingUnaligned - matchStartIncludingUnaligned);
                }
            }
        }

        return frequencyDistribution;
    }
}
