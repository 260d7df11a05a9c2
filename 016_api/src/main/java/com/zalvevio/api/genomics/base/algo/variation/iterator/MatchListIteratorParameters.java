/*
 * Settings for match list iteration: whether duplicates and repeats are skipped, whether writes
 * are optimised, a minimum repeat-region length, and the paired-read mode.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

public interface MatchListIteratorParameters {

    static final int SKIP_REGION_MINIMUM_LENGTH_NOT_SKIPPED = -1;

    boolean getSkipDuplicates();
    boolean getSkipRepeats();

    boolean optimizeWrites();

    int getSkipRepeatRegionMinimumLength();

    PairedMode getPairedMode();
}
