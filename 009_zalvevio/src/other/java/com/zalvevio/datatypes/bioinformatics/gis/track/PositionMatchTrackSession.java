/*
 * Match track session that hands the requested start and end unchanged to getIntersectingMatches,
 * without mapping them through getAlignmentPositionMain.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;

import java.util.concurrent.Executor;

public class PositionMatchTrackSession extends AbstractMatchTrackSession
{
    public PositionMatchTrackSession(Tracklet<?> tracklet, MatchTrackData source, Executor executor)
    {
        super(tracklet, source, executor);
    }

    @Override
    protected DoubleInt findIntersectingMatches(int start, int end, GlobalAlignment globalAlignment)
    {
        // MatchResultPart drops the returned index range when n2 is below n1 and otherwise rounds
        // it to blocks of 1000.
        return globalAlignment.getIntersectingMatches(true, start, end);
    }
}
