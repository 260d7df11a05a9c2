package com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor;

import java.util.Iterator;
import java.util.List;

/**
 * An item of a main track together with, for each overlap track, the items of that track that
 * overlap it.
 *
 * @param <I>
 *          type of the main track's items
 */
public class TrackOverlapElement<I> {

	private final TrackItem<I> item;
	private final List<Iterator<TrackItem<?>>> overlappingItems;

	/**
	 * @param item
	 *          the item of the main track
	 * @param overlappingItems
	 *          one iterator per overlap track, over its items that overlap the main item
	 */
	public TrackOverlapElement(TrackItem<I> item, List<Iterator<TrackItem<?>>> overlappingItems) {
		this.item = item;
		this.overlappingItems = overlappingItems;
	}

	/**
	 * The item of the main track.
	 */
	public TrackItem<I> getItem() {
		return item;
	}

	/**
	 * One iterator per overlap track, in the order the overlap tracks were given, over its items
	 * that overlap the main item.
	 */
	public List<Iterator<TrackItem<?>>> getOverlappingItems() {
		return overlappingItems;
	}
}
