/*
 * Streams features from a ContainerFeatureSource as track items. It fetches them in position
 * windows of windowSize (50000 unless given) through getSortedIterator, then turns each one into a
 * value with the FeatureMapper and into an item with the ItemWrapper. The next feature is
 * prefetched into current, so hasNext can answer without consuming anything. When a window runs
 * dry, hasNext slides on to a window that starts at the old window's end, so neighbouring windows
 * share one position. Repeats from the new window are dropped by advance, using previous, the last
 * delivered feature.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorMoveToPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;

import java.util.Iterator;

class FeatureTrackCursor<T> implements TrackCursorMoveToPosition<T> {

    private final ContainerFeatureSource source;
    private Iterator<Feature> iterator;
    private Feature current;
    /**
     * Last feature handed out by next. While it is null, advance accepts the first feature of a
     * window without any check.
     */
    private Feature previous = null;
    private final int windowSize;
    private int windowStart = 0;
    /**
     * End bound passed with windowStart to getSortedIterator; it starts at windowSize - 1, e.g.
     * 49999 for the default size.
     */
    private int windowEnd;
    private Tracklet<T> tracklet;
    private FeatureMapper<T> converter;
    private ItemWrapper<T> itemWrapper;
    private String sortKey;

    /**
     * Turns a converted value into the TrackItem that next returns.
     */
    interface ItemWrapper<T> {
        TrackItem<T> wrap(T t);
    }

    public FeatureTrackCursor(ContainerFeatureSource source, Tracklet<T> tracklet, FeatureMapper<T> converter, ItemWrapper<T> itemWrapper, String sortKey) {
        this(source, tracklet, converter, itemWrapper, sortKey, 50000);
    }

    public FeatureTrackCursor(ContainerFeatureSource source, Tracklet<T> tracklet, FeatureMapper<T> converter, ItemWrapper<T> itemWrapper, String sortKey, int windowSize) {
        this.source = source;
        this.tracklet = tracklet;
        this.converter = converter;
        this.itemWrapper = itemWrapper;
        this.sortKey = sortKey;
        this.windowSize = windowSize;
        windowStart = 0;
        windowEnd = windowSize - 1;
        // The first window is opened eagerly and its first feature prefetched, so current starts
        // as null only when that window yields nothing.
        iterator = source.getSortedIterator(sortKey, 0, windowSize - 1);
        current = iterator.hasNext() ? iterator.next() : null;
    }

    public boolean hasNext() {
        if ( null != current) {
            return true;
        }
        // Moves forward window by window until one yields a feature or the next window would start
        // at or past the track length. For length 120000 and size 50000 it tries 49999–99998, then
        // 99998–149997, and then stops because 99998 + 50000 is not below 120000.
        while ( windowStart + windowSize < tracklet.getLength() && null == current) {
            // The new window starts on the old end, so a feature at that boundary can be returned
            // again and must be filtered out by advance.
            windowStart = windowEnd;
            windowEnd = windowStart + windowSize - 1;
            iterator = source.getSortedIterator(sortKey, windowStart, windowEnd);
            advance();
        }
        return current != null;
    }

    /**
     * Sets current to the first feature of a freshly opened window that was not yet delivered, or
     * to null if none is left. It skips features whose start does not compare after previous until
     * previous itself is passed, matched by identity. Any feature starting after previous ends the
     * skipping at once.
     */
    private void advance() {
        if (iterator.hasNext()) {
            current = iterator.next();
            if (null == previous) {
                return;
            }
            int compare;
            do {
                // Positive means current starts after the last delivered feature, so it cannot be
                // a repeat.
                compare = FeatureTools.START_POS_COMPARATOR.compare(current, previous);
                if (0 < compare) {
                    return;
                }
                if (!iterator.hasNext()) {
                    current = null;
                    return;
                }
                current = iterator.next();
            } while (current != previous); //Skip up to the previously delivered feature
            //the previous feature is seen again (windows overlap), so skip past it
            //and return null if it was the last in the window
            if (iterator.hasNext()) {
                current = iterator.next();
            } else {
                current = null;
            }
        } else {
            current = null;
        }
    }

    /**
     * Converts and wraps the prefetched feature, then prefetches its successor. When the iterator
     * is exhausted, it opens later windows through hasNext.
     */
    public TrackItem<T> next() {
        if (null == current) {
            hasNext(); //Attempt to wrap/advance if current==null
        }
        final Feature tmpCurrent = current;
        final T mapped = converter.convert(tmpCurrent);
        // Recorded before prefetching, so a window change inside hasNext can recognise this
        // feature when it reappears.
        previous = current;
        // Within one window, features come straight from the iterator; only a window change goes
        // through advance.
        if (iterator.hasNext()) {
            current = iterator.next();
        } else {
            current = null;
            hasNext(); //Attempt to wrap/advance if current==null
        }
        return itemWrapper.wrap(mapped);
    }

    public void close() {
    }

    /**
     * Jumps only when position lies more than one window beyond windowEnd. With windowEnd 49999
     * and size 50000, position 150000 opens 149990–199989, while position 90000 changes nothing
     * and iteration simply continues forward.
     */
    public void moveToPosition(int position) {
        if (position > windowEnd + windowSize) {
            windowStart = position - 10;
            windowEnd = windowStart + windowSize - 1;
            iterator = source.getSortedIterator(sortKey, windowStart, windowEnd);
            // advance then discards features that do not start after previous, stopping at
            // previous itself.
            advance();
        }
    }
}
