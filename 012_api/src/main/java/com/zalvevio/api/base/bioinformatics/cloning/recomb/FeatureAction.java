package com.zalvevio.api.base.bioinformatics.cloning.recomb;

/**
 * The ways of indicating what should happen with features located in--or partially overlapping--the crossover regions of
 * a RecombinationPair.
 */
public enum FeatureAction {
    /**
     * Declaration order fixes the ordinal values: IGNORE 0, TRUNCATE 1, INCLUDE 2.
     */
    IGNORE, TRUNCATE, INCLUDE
}
