package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;

import java.util.NoSuchElementException;

/**
 * Adds a peek operation to a {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor}.<br>
 * If something has been peeked and is not yet "consumed" {@link #hasNext()} will return true.<br>
 * Calling {@link #peek()} will return the peeked item without consumption, whether it has already been peeked
 * or not.<br>
 * Calling {@link #next()} will either produce the peeked items, or the next entry of the wrapped cursor.
 * If the cursor is empty - as indicated by {@link #hasNext()} - calling {@link #next()} will throw a
 * NoSuchElementException.<br>
 * <b>Note:</b> Consumption is the basis of peek implementation, {@code  next().equals(peek())} doesn't
 * always hold.
 *
 * @param <T> the kind (type) of element/boxed-payload handled by this {@link TrackCursor}
 */
public class PeekableTrackCursor<T> implements TrackCursor<T>, Cleanupable {
    private final TrackCursor<T> trackCursor;
    private TrackItem<T> peek;

    public PeekableTrackCursor(TrackCursor<T> trackCursor) {
        this.trackCursor = trackCursor;
    }

    @Override
    public boolean hasNext() {
        // A held peeked item counts even when the wrapped cursor is exhausted.
        return peek != null || trackCursor.hasNext();
    }

    public TrackItem<T> peek() {
        if (peek == null) {
            // Peeking consumes from the wrapped cursor; the item is held here until next() hands
            // it out.
            peek = next();
        }
        return peek;
    }

    @Override
    public TrackItem<T> next() {
        if (peek != null) {
            TrackItem<T> t = this.peek;
            peek = null;
            return t;
        }
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return trackCursor.next();
    }

    @Override
    public void close() {
        // Closes the wrapped cursor; a held peeked item is still returned by next().
        trackCursor.close();
    }

    @Override
    public void cleanup() {
        // Lets cleanup paths close the cursor the same way as close.
        close();
    }
}
