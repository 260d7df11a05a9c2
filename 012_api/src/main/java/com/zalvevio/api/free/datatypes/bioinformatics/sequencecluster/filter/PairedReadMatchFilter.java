/*
 * Classifies a match as paired-end purely by its runtime type: a PairedEndLocalAlignment is
 * positive and anything else is negative, including null, because instanceof is false for null.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.filter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * Matches all reads that are paired-end
 */
public final class PairedReadMatchFilter implements MatchFilterCriterion {

    public String getExplanation(boolean isInverted) {
        return isInverted ? "were found to be single-end" : "were found to be paired-end";
    }

    public boolean isPositive(ScatteredLocalAlignment match) {
        return match instanceof PairedEndLocalAlignment;
    }
}
