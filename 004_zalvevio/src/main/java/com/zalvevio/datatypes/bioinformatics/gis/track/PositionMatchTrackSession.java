/*
 * Match track session that converts the requested start and end into alignment positions before
 * asking the global alignment for matches intersecting that range.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;

import java.util.concurrent.Executor;

public class PositionMatchTrackSession extends AbstractMatchTrackSession {

	public PositionMatchTrackSession(Tracklet<?> tracklet, MatchSource alignmentSource, Executor executor) {
		super(tracklet, alignmentSource, executor);
	}

	@Override
	protected DoubleInt getIntersectingMatches(int start, int end, GlobalAlignment globalAlignment) {
		// Both ends are mapped with getAlignmentPositionMain using the same true flags, and the
		// mapped pair replaces the raw start and end in the intersection query.
		return globalAlignment.getIntersectingMatches(true,
				globalAlignment.getAlignmentPositionMain(true, start, true),
				globalAlignment.getAlignmentPositionMain(true, end, true));
	}
}
