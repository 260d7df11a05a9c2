package com.zalvevio.main.base.algo.sequence.attributes.accessor;

/**
 * Enumerates the outcomes of the add contract, including the overwrite-capable set.
 */
public enum SequencePropertyAddOutcome {
    // like 'set'
    SET,
    ADDED,
    /**
     * The value equals one already present, so nothing changed.
     */
    IGNORED_ALREADY_CONTAINS,
    IGNORED_ONLY_ONE_VALUE_SUPPORTED;
}
