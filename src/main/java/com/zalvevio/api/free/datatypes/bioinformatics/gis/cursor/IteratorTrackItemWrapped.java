package com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor;

import java.util.Iterator;

/**
 * Iterates the values of the track items of another iterator.
 *
 * @param <I>
 *          type of the items' values
 */
public class IteratorTrackItemWrapped<I> implements Iterator<I> {

	private final Iterator<TrackItem<I>> iterator;

	public IteratorTrackItemWrapped(Iterator<TrackItem<I>> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public I next() {
		return iterator.next().get();
	}

	@Override
	public void remove() {
		iterator.remove();
	}
}
