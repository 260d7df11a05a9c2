/*
 * Declares one trimming step that takes a sequence and returns its result as a DoubleInt, and may
 * throw PersistenceException.
 */
package com.zalvevio.main.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public interface Trimmer {

    /**
     * Trims the given sequence.
     */
    public DoubleInt trim(Sequence sequence) throws PersistenceException;

}
