/*
 * Match track session that asks the global alignment for intersecting matches using the requested
 * start and end exactly as given, with the first argument set to true.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;

import java.util.concurrent.Executor;

public class DirectMatchTrackSession extends AbstractMatchTrackSession {

	public DirectMatchTrackSession(Tracklet<?> tracklet, MatchSource alignmentSource, Executor executor) {
		super(tracklet, alignmentSource, executor);
	}

	/**
	 * No coordinate conversion takes place; compare PositionMatchTrackSession, which maps both
	 * ends through getAlignmentPositionMain first.
	 */
	@Override
	protected DoubleInt getIntersectingMatches(int start, int end, GlobalAlignment globalAlignment) {
		return globalAlignment.getIntersectingMatches(true, start, end);
	}
}
