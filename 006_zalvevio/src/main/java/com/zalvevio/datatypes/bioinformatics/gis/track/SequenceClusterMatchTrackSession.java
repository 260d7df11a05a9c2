/*
 * Match track session for a sequence cluster. Its only behaviour of its own is how matches that
 * overlap a range are found; construction and everything else come from AbstractMatchTrackSession.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;

import java.util.concurrent.Executor;

public class SequenceClusterMatchTrackSession extends AbstractMatchTrackSession {

	public SequenceClusterMatchTrackSession(Tracklet<?> tracklet,
			MatchSource matchTrackSource, Executor executor) {
		super(tracklet, matchTrackSource, executor);
	}

	@Override
	protected DoubleInt getIntersectingMatches(int start, int end, GlobalAlignment ga) {
		return ga.getIntersectingMatches( true, start, end );
	}

}
