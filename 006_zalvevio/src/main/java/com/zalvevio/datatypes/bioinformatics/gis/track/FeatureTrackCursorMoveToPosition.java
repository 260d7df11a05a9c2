package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorMoveToPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Create a  {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor} over
 *  an Iterator<Feature>.
 *
 *  This implementation fetches the features in batches of fixed size and does not
 *  fetch a new batch before the cursor is actually at the location where the current
 *  batch ends.
 */
class FeatureTrackCursorMoveToPosition<T> implements TrackCursorMoveToPosition<T> {

	private Iterator<Feature> it;
	private Feature nextFeature;
	/**
	 * Null until the first next(). While null, the skip step keeps every feature of a new window.
	 */
	private Feature lastReturnedFeature = null;
	private final int windowSize;
	private int windowBegin = 0;
	private int windowEnd;
	private FromFeatureConverter<T> converter;
	private TrackItemConstructor<T> trackItemConstructor;
	private Tracklet<T> tracklet;
	private String featureType;
	private final ContainerFeatureSource source;

	/** Create a new TrackCursor over the sorted features.

        @param source The source for features.
        @param converter The converter used to convert
            {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature}s
            to T's.
	 */
	public FeatureTrackCursorMoveToPosition(ContainerFeatureSource source, Tracklet<T> tracklet, FromFeatureConverter<T> converter, TrackItemConstructor<T> trackItemConstructor, String featureType) {
		// Default window of 50000 positions per query.
		this(source, tracklet, converter, trackItemConstructor, featureType, 50000);
	}

	/** Create a new TrackCursor over the sorted features.

        @param source The source for features.
        @param converter The converter used to convert
            {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature}s
            to T's.
        @param windowSize The size of the window
	 */
	public FeatureTrackCursorMoveToPosition(ContainerFeatureSource source, Tracklet<T> tracklet, FromFeatureConverter<T> converter, TrackItemConstructor<T> trackItemConstructor, String featureType, int windowSize) {
		this.source = source;
		this.tracklet = tracklet;
		this.converter = converter;
		this.trackItemConstructor = trackItemConstructor;
		this.featureType = featureType;
		this.windowSize = windowSize;
		windowBegin = 0;
		// Windows are inclusive. With size 50000 the first is [0, 49999].
		windowEnd = windowSize-1;
		it = source.getSortedIterator(featureType, 0, windowSize-1);
		// Prefetches one feature; null here only means the first window is empty.
		nextFeature = it.hasNext() ? it.next() : null;
	}



	@Override
	public boolean hasNext() {
		if (nextFeature != null) {
			return true;
		}
		// Queries later windows until one yields a feature or the window start reaches the
		// tracklet length minus windowSize.
		while (windowBegin + windowSize < tracklet.getLength() && nextFeature == null) {
			// The new window starts at the old end, so consecutive windows share one position: [0,
			// 49999], then [49999, 99998].
			windowBegin = windowEnd; windowEnd = windowBegin + windowSize - 1;
			it = source.getSortedIterator(featureType, windowBegin, windowEnd);
			// Needed because a feature can be returned by both overlapping queries.
			skipStartsBeforeLastReturned();
		}
		return nextFeature != null;
	}

	// Moves nextFeature past the features of the current iterator that were already returned.
	private void skipStartsBeforeLastReturned() {
		if (it.hasNext()) {
			nextFeature = it.next();
			if (lastReturnedFeature == null) return;
			do {
				// A feature starting after the last returned one cannot have been returned yet, so
				// it is kept.
				if (FeatureTools.START_POS_COMPARATOR.compare(nextFeature, lastReturnedFeature) > 0) {
					return;
				}
				if (it.hasNext())
					nextFeature = it.next();
				else {
					nextFeature = null; return;
				}
			} while (nextFeature != lastReturnedFeature);
			if (it.hasNext())
				nextFeature = it.next();
			else nextFeature = null;
		} else {
			nextFeature = null; return;
		}
	}

	@Override
	public TrackItem<T> next() {
		if (nextFeature == null) hasNext();
		if (nextFeature == null) throw new NoSuchElementException();
		T value = converter.fromSerializedFeature(nextFeature);
		lastReturnedFeature = nextFeature;
		// Advances within the current window. When it runs dry, the next window is loaded eagerly
		// so nextFeature is ready for hasNext().
		if (it.hasNext())
			nextFeature = it.next();
		else {
			nextFeature = null; hasNext();
		}
		return trackItemConstructor.constructTrackItem(value);
	}

	@Override
	public void close() {
		// NO ACTION
	}

	@Override
	public void moveToPosition(int pos) {
		// Positions up to one window past the current end are reached by iterating. With windowEnd
		// 49999 and size 50000, any pos up to 99999 changes nothing.
		if (pos <= windowEnd+windowSize) return;
		// The window restarts 10 before pos. For pos 200000 it becomes [199990, 249989].
		windowBegin = pos-10; windowEnd = windowBegin + windowSize-1;
		it = source.getSortedIterator(featureType, windowBegin, windowEnd);
		// Drops features already returned before the jump.
		skipStartsBeforeLastReturned();
	}

	interface TrackItemConstructor<T> {
		TrackItem<T> constructTrackItem(T value);
	}

}
