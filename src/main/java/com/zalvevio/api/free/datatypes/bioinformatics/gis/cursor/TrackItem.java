package com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

/**
 * An item of a tracklet together with the region it covers.
 *
 * @param <I>
 *          type of the annotation item, e.g. a variant or graph value
 */
public interface TrackItem<I> {

	/**
	 * Returns the item.
	 */
	public I get();

	/**
	 * The first position covered by the item.
	 */
	public int getStart();

	/**
	 * The last position covered by the item.
	 */
	public int getEnd();

	/**
	 * The tracklet the item belongs to.
	 */
	public Tracklet<I> getTracklet();
}
