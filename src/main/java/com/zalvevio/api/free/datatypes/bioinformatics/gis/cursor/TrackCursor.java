package com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor;

/**
 * Browses the items of a tracklet, one at a time, normally in order of their start. A cursor may
 * hold resources until it is closed.
 *
 * @param <I>
 *          type of the annotation item, e.g. a variant or graph value
 */
public interface TrackCursor<I> {

	/**
	 * Whether another item is available.
	 */
	public boolean hasNext();

	/**
	 * Returns the next item.
	 */
	public TrackItem<I> next();

	/**
	 * Releases what the cursor holds.
	 */
	public void close();
}
