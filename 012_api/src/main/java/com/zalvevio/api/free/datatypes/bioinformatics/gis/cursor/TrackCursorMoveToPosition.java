package com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor;

/**
 *
 *  A TrackCursor that can be moved to a given position.
 *
 */
public interface TrackCursorMoveToPosition<I> extends TrackCursor<I> {
    
    /**
     * Moves the cursor to the given position.
     * 
     * @param startPos the position to move to
     */
    void moveToPosition(int startPos);
    
}
