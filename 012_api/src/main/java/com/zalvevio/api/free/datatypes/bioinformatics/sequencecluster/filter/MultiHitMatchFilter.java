/*
 * Counts a match as positive when its multi-match count exceeds one, so counts of 0 or 1 are
 * treated as unambiguous mappings.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.filter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * Matches all reads that have multiple hits
 */
public final class MultiHitMatchFilter implements MatchFilterCriterion {

    public String getExplanation(boolean isInverted) {
        return isInverted ? "were found to be mapped unambiguously" : "were found to be mapped non-specifically";
    }

    public boolean isPositive(ScatteredLocalAlignment match) {
        return match.getMultiMatchCount() > 1;
    }
}
