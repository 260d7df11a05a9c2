package com.zalvevio.datatypes.bioinformatics.sequence;

/**
 * Length constants used for sequences.
 */
public final class SequenceLimits {
    /**
     * The minimum length of symbol containers that are handled lazily.
     */
    public static final int lazyThreshold = new Integer( 2000 );

    public static final int smallThreshold = new Integer( 20 );
}
