/*
 * Adapts a TrackCursor to the standard Iterator, Iterable and Stream forms, yielding either
 * TrackItems or the values unwrapped with get(), and builds a one-item cursor. Every adapter reads
 * straight from the cursor it wraps, so taking items consumes them. None of the adapters closes
 * the cursor; that stays with the caller.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class TrackCursorTools {

	private TrackCursorTools() {
	}

	/**
	 * The item is returned once, after which hasNext() is false. A null item gives a cursor that
	 * is empty from the start.
	 */
	public static <I> TrackCursor<I> singleton(final TrackItem<I> item) {
		return new TrackCursor<I>() {

			private TrackItem<I> next = item;

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public TrackItem<I> next() {
				if (next == null) {
					throw new NoSuchElementException();
				}
				final TrackItem<I> result = next;
				next = null;
				return result;
			}

			// Holds no resource, so closing does nothing.
			@Override
			public void close() {
			}
		};
	}

	public static <I> Iterable<TrackItem<I>> foreach(final TrackCursor<I> cursor) {
		return IteratorTools.foreach(iterator(cursor));
	}

	public static <I> Iterable<TrackItem<I>> foreach(final Tracklet<I> tracklet) {
		return foreach(tracklet.getCursor());
	}

	public static <I> Iterable<I> foreachGet(final TrackCursor<I> cursor) {
		final Iterator<TrackItem<I>> iterator = iterator(cursor);
		final Iterator<I> mappedIterator = IteratorTools.getMappedIterator(iterator, TrackItem::get);
		return IteratorTools.foreach(mappedIterator);
	}

	public static <I> Stream<TrackItem<I>> stream(final TrackCursor<I> cursor) {
		// false makes the stream sequential, matching the cursor's one-at-a-time reads.
		return StreamSupport.stream(foreach(cursor).spliterator(), false);
	}

	public static <I> Stream<TrackItem<I>> stream(final Tracklet<I> tracklet) {
		return stream(tracklet.getCursor());
	}

	public static <I> Stream<I> streamGet(final TrackCursor<I> cursor) {
		return StreamSupport.stream(foreachGet(cursor).spliterator(), false);
	}

	public static <I> Stream<I> streamGet(final Tracklet<I> tracklet) {
		return streamGet(tracklet.getCursor());
	}

	/**
	 * hasNext and next pass straight to the cursor, so calling next() after the end does whatever
	 * the cursor's next() does. Removal is not supported.
	 */
	public static <I> Iterator<TrackItem<I>> iterator(final TrackCursor<I> cursor) {
		return new Iterator<TrackItem<I>>() {

			@Override
			public boolean hasNext() {
				return cursor.hasNext();
			}

			@Override
			public TrackItem<I> next() {
				return cursor.next();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public static <I> Iterator<I> iteratorGet(final TrackCursor<I> cursor) {
		return new Iterator<I>() {

			@Override
			public boolean hasNext() {
				return cursor.hasNext();
			}

			@Override
			public I next() {
				return cursor.next().get();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

}
