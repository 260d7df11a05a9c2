package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;

/**
 * A LocalAlignment that allows changing the start positions and replacing the delete mask of the underlying alignment.
 */
public interface PositionedLocalAlignment extends BasicLocalAlignment {
    /** sets the start position of the main sequence */
    public int setMainStartPosition(int mainStart);

    /** sets the start position of the match sequence */
    public int setMatchStartPosition(int matchStart);

    /**
     * Sets the start positions and the delete masks for the underlying alignment.
     */
    public void replacePositions(int mainStartPosition, int matchStartPosition, boolean mainDeleteMask[],
                                 boolean matchDeleteMask[]);
}
