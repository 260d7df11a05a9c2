package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * Provides information to the user about unexpected modifications of a
 * {@link Sequence}.
 *
 */
public interface SequenceModification {

    /**
     * Returns description explaining what the user should be aware of.
     * 
     * @param seq the sequence to which this pertains.
     * @return information to the user about the unexpected modification
     */
    String getInfoOnUnexpectedModification(Sequence seq);
    
}
