package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;

/**
 * A local alignment with mutable positions
 */
public interface MutableLocalAlignment extends BasicLocalAlignment {
    /**
     * Changes the start position on the main sequence.
     *
     * @param startPos new position match start
     * @return new position match start
     */
    int setMainStartPosition(int startPos);

    /**
     * Changes the start position on the match sequence.
     *
     * @param startPos new position match start
     * @return new position match start
     */
    int setMatchStartPosition(int startPos);

    /**
     * Replaces the positions of the match with the given position values.
     *
     * @param start     new start position for the region aligned on the main sequence
     * @param end       new end position for the region aligned on the main sequence
     * @param positions new position values
     * @param links     new link values
     */
    void replacePositions(int start, int end, boolean[] positions, boolean[] links);
}
