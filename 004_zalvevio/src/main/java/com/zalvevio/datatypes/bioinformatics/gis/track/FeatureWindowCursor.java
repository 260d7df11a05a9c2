/*
 * Walks a feature source in fixed-size position windows and yields each feature as a track item.
 * Each feature is converted by a FeatureConverter, and the resulting value is wrapped by an
 * ItemMapper. The constructor opens the first window, and hasNext and next pull features from the
 * open iterator, opening later windows when one runs dry. When a new window overlaps the last one,
 * advance drops features already returned. Shared state is the window bounds, the open iterator,
 * the prefetched current feature and the last returned one.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorMoveToPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;

import java.util.Iterator;
import java.util.NoSuchElementException;

class FeatureWindowCursor<T> implements TrackCursorMoveToPosition<T> {

    private final ContainerFeatureSource source;
    private Iterator<Feature> it;
    private Feature current;
    private Feature previous = null;
    private final int windowSize;
    /**
     * Inclusive bounds of the open window. Each later window starts at the previous end, so
     * consecutive windows share one position.
     */
    private int tmpStart = 0, tmpEnd;

    private Tracklet<T> tracklet;
    private FeatureConverter<T> valueExtractor;
    private ItemMapper<T> itemMapper;
    private String kind;

    public FeatureWindowCursor(ContainerFeatureSource source, Tracklet<T> tracklet, FeatureConverter<T> m, ItemMapper<T> c, String kind) {
        // Defaults the window to 50000 positions, so the first window is 0 to 49999.
        this(source, tracklet, m, c, kind, 50000);
    }

    public FeatureWindowCursor(ContainerFeatureSource source, Tracklet<T> tracklet, FeatureConverter<T> m, ItemMapper<T> c, String kind, int windowSize) {
        this.source = source;
        this.tracklet = tracklet;
        this.valueExtractor = m;
        this.itemMapper = c;
        this.kind = kind;
        this.windowSize = windowSize;
        tmpStart = 0;
        tmpEnd = windowSize - 1;
        it = source.getSortedIterator(kind, 0, windowSize - 1);
        // Prefetches the first feature so hasNext can answer without touching the iterator.
        current = it.hasNext() ? it.next() : null;
    }

    @Override
    public boolean hasNext() {
        if (current != null) {
            return true;
        }

        // For a tracklet of length 120000 and a window of 50000, windows open at 0, 49999 and
        // 99998. The loop then stops because 99998 + 50000 is not below the length, and that last
        // window already reaches past the end.
        while (tmpStart + windowSize < tracklet.getLength()) {
            if (current != null) {
                break;
            }
            tmpStart = tmpEnd;
            tmpEnd = tmpStart + windowSize - 1;
            it = source.getSortedIterator(kind, tmpStart, tmpEnd);
            advance();
        }
        return current != null;
    }

    // Moves to the first feature of the new window, skipping features up to and including the one last returned.
    private void advance() {
        if (!it.hasNext()) {
            current = null;
            return;
        }
        current = it.next();
        if (previous == null) {
            return;
        }
        while (true) {
            if (FeatureTools.START_POS_COMPARATOR.compare(current, previous) > 0) {
                return;
            }
            if (!it.hasNext()) {
                current = null;
                return;
            }
            current = it.next();
            if (current != previous) {
                continue;
            }
            if (!it.hasNext()) {
                current = null;
                return;
            }
            current = it.next();
            return;
        }
    }

    interface ItemMapper<T> {

        TrackItem<T> toItem(T item);
    }

    ;

    @Override
    public TrackItem<T> next() {
        if (current == null) {
            // Gives a cursor whose window ran dry the chance to open later windows before it
            // throws.
            hasNext(); 
        }
        if (current == null) {
            throw new NoSuchElementException();
        }
        T w = valueExtractor.fromFeature(current);
        previous = current;
        if (it.hasNext()) {
            current = it.next();
        } else {
            current = null;
            // Opens later windows right away, so current ends up either as the next feature or as
            // null for the end of data.
            hasNext();
        }
        return itemMapper.toItem(w);
    }

    @Override
    public void close() {
    }

    @Override
    public void moveToPosition(int i) {
        // Targets up to one window past the current end are left to normal iteration. Farther
        // targets reopen the window starting ten positions before i.
        if (i <= tmpEnd + windowSize) {
            return;
        }
        tmpStart = i-10;
        tmpEnd = tmpStart + windowSize - 1;
        it = source.getSortedIterator(kind, tmpStart, tmpEnd);
        advance();
    }
}
