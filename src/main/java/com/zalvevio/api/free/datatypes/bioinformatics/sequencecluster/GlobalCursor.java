package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

/**
 * A cursor over one match (or child of a match) in the global alignment of a match list.
 */
public interface GlobalCursor extends BasicLocalAlignmentCursor {

    /**
     * Moves the cursor to the given global alignment position.
     */
    public void moveTo(int alignPos);

    /**
     * The current global alignment position.
     */
    public int alignPosition();

    /**
     * The first global alignment position of the match.
     */
    public int alignStart();

    /**
     * The global alignment position after the match.
     */
    public int alignEnd();

    /**
     * The current global alignment position; a position past the end of a circular alignment is
     * mapped back to its start.
     */
    public int alignPositionBounded();
}
