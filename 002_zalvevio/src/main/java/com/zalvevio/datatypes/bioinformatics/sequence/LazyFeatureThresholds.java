package com.zalvevio.datatypes.bioinformatics.sequence;

/**
 * Length limits for handling sequence data lazily.
 */
public final class LazyFeatureThresholds {

    /**
     * Symbol containers of at least this length are handled lazily.
     */
    public static final int LAZY_LENGTH_THRESHOLD = new Integer(25000);

    public static final int SHORT_LENGTH_LIMIT = new Integer(20);

}
