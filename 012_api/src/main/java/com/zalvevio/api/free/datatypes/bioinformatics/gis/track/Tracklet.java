package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;

import java.util.Iterator;
import java.util.concurrent.Executor;

/**
 * Custom content, related to a Chromosome.
 *
 * @param <I>
 *          type of the annotation item, e.g. a variant or graph value
 */
public interface Tracklet<I> extends ClcObject, Iterable<I> {

	/**
	 * The length in number of bases of the tracklet.
	 */
	public int getLength();

	/**
	 * Creates a genomic track session viewing items in this tracklet at the provided granularity.
	 */
	public TrackSession<?> createTrackSession(Executor executor, Granularity granularity);

	/**
	 * Creates a cursor for browsing the items of this tracklet.
	 */
	public TrackCursor<I> getCursor();

	/**
	 * Returns the track for which this tracklet is a part of.
	 */
	public Track<I> getTrack();

	/**
	 * Returns the chromosome associated with this tracklet.
	 */
	public Chromosome getChromosome();

	@Override
	public default Iterator<I> iterator() {
		// Each call makes a fresh cursor, so separate iterations do not share state.
		return TrackCursorTools.iteratorGet(getCursor());
	}
}
