package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.filter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * Matches all reads that are originating from broken pairs (i.e., from read-pairs that do not adhere with the
 * pair-specifications for the cluster).
 */
public final class BrokenPairMatchFilter implements MatchFilterCriterion {

    /**
     * The inverted text is what the report shows when MatchFilter flips this criterion.
     */
    public String getExplanation(boolean isInverted) {
        return isInverted ? "were found to originate from intact pairs" : "were found to originate from broken pairs";
    }

    /**
     * Positive exactly when PairedEndInfoTools finds a paired-end annotation on the match.
     */
    public boolean isPositive(ScatteredLocalAlignment match) {
        return PairedEndInfoTools.hasPairedEndAnnotation(match);
    }

}
