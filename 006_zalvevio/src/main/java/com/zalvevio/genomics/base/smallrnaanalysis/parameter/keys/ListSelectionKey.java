package com.zalvevio.genomics.base.smallrnaanalysis.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;

/**
 * A {@link com.zalvevio.api.base.algorithm.parameter.keys.Key} holding a string value that is selected
 * with reference to a sequence list chosen by another key.
 */
public interface ListSelectionKey
        extends Key<String> {

    /**
     * The key holding the sequence list to select from.
     */
    SequenceListKey getSourceSequenceListKey();
}
