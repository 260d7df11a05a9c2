package com.zalvevio.api.clc.algorithms.localalignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * The handler takes the result of the local alignment.
 *
 */
public interface LocalAlignmentHandler {
    /**
     * Called at start of a scattered local alignment. After this only calls
     * to handleChild will be made up until end of local alignment is called
     *
     * @param sla the scattered local alignment
     */
    void startScatteredLocalAlignment(ScatteredLocalAlignment sla, ReadGroup readGroup, int sequenceUid);

    /**
     * Handle information about a child
     *
     * @param childAlignmentInfo information about child. Will not be stored
     */
    void handleChildAlignment(LocalAlignmentInfo childAlignmentInfo, int currentRound);

    /**
     * End of local alignment Called no matter if any children were aligned
     *
     * @param sla the scattered local alignment
     */
    void endScatteredLocalAlignment(ScatteredLocalAlignment sla, ReadGroup readGroup, int readLength);

    /**
     * Number of rounds this handler works with; handleChildAlignment is told the current round
     * through its currentRound argument.
     */
    int getRoundCount();
}
