/*
 * Adds a one-item lookahead to a track cursor. peek() reads the next item into peeked, and next()
 * hands out that buffered item before asking the wrapped cursor again.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;

import java.util.NoSuchElementException;

public class PeekingTrackCursor<T> implements TrackCursor<T>, Cleanupable
{
    private final TrackCursor<T> cursor;
    private TrackItem<T> peeked;

    public PeekingTrackCursor(TrackCursor<T> cursor)
    {
        this.cursor = cursor;
    }

    public boolean hasNext()
    {
        return peeked != null ||cursor.hasNext();
    }

    public TrackItem<T> peek()
    {
        // On an exhausted cursor this throws NoSuchElementException, because it goes through
        // next().
        if (peeked == null)
            peeked = next();

        return peeked;
    }

    public TrackItem<T> next()
    {
        if (peeked != null)
        {
            final TrackItem<T> rv = peeked;
            peeked = null;
            return rv;
        }

        if (!hasNext())
            throw new NoSuchElementException();

        return cursor.next();
    }

    /**
     * Closes the wrapped cursor; any buffered item is simply left in peeked. cleanup() only
     * delegates here.
     */
    public void close()
    {
        cursor.close();
    }

    public void cleanup()
    {
        close();
    }
}
