package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;

import java.util.concurrent.Executor;

/**
 * The default match track session implementation for the match source
 * interface that support basic data queries.
 * <p>
 * The clients implements a matchSource from which the data is retrieved.
 */
public class DefaultMatchTrackSession extends AbstractMatchTrackSession {
	
	/**
	 * With a data source for the underlying sequence data.
	 * @param tracklet tracklet
	 * @param matchSource match source for the underlying sequence data
	 * @param executor executor
	 */
	public DefaultMatchTrackSession(Tracklet<?> tracklet, MatchSource matchSource, Executor executor) {
		super(tracklet, matchSource, executor);
	}
	
	
	@Override
	protected DoubleInt getIntersectingMatches(int start, int end, GlobalAlignment globalAlignment) {
		// The sequence positions are turned into alignment positions on the main sequence before
		// querying, since the matches are indexed by alignment position.
		return globalAlignment.getIntersectingMatches(
					true, 
					globalAlignment.getAlignmentPositionMain(true, start, true),
					globalAlignment.getAlignmentPositionMain(true, end, true)
				);
	}
	
}
