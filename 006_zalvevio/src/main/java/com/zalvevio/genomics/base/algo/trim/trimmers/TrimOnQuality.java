/*
 * Keeps the single stretch of a read whose quality, summed against a limit, scores highest, and
 * trims the rest. Each base adds qualLimit minus the probability derived from its score, and a
 * running sum that restarts whenever it drops below zero finds the best segment. That segment is
 * mirrored for reversed scores and merged into the bounds.
 */
package com.zalvevio.genomics.base.algo.trim.trimmers;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.genomics.base.algo.trim.ReadInPair;

import java.text.NumberFormat;

public class TrimOnQuality implements TrimOnX {

    final double qualLimit;
    private final NumberFormat formatter = NumberFormat.getNumberInstance();
    public static final String DESCRIPTION = "Trim on quality";

    public TrimOnQuality(double qualityLimit) {
        this.qualLimit = qualityLimit;
    }

    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrimOnQuality;
    }

    @Override
    public TrimOnX.Trimmed doTrim(BasicSequence seq, ReadInPair pairAffiliation, DoubleInt borders) {
        // Reads without quality scores are left untouched.
        QualityScores qs = TraceDataTools.getQualityScores(seq);
        if (qs == null) {
            return Trimmed.NOTHING_TRIMMED;
        }
        byte[] qualityScores = qs.getConfidence();
        boolean isReversed = qs.isReverse();
        int bs = 0, be = 0, fe = 0, fs = 0;
        boolean fempty = false;
        double f = 0;
        double b = 0;
        double xk1;
        fempty = true;
        int n = qualityScores.length;
        for (int i = 0; i < n; i++) {
            // If toProbability gives 0.5, 0.01, 0.01, 0.5 with a limit of 0.05, the sum restarts
            // at base 0, reaches 0.08 over bases 1 and 2, and restarts at base 3, so the kept
            // range is [1,3) after be++.
            xk1 = qualLimit - TraceDataReaderTools.toProbability(qualityScores[i]);
            f += xk1;
            fe = i;
            if (fempty) {
                fs = i;
            }
            fempty = false;
            if (f < 0) {
                f = 0;
                fempty = true;
            }
            if (f > b) {
                b = f;
                bs = fs;
                be = fe;
            }
        }
        // Makes the end exclusive.
        be++;

        if (b > 0) {
            // Scores stored in reverse order are mirrored: with length 10, [2,5) becomes [5,8).
            if (isReversed) {
                int tmp = bs;
                int len = qualityScores.length;
                bs = len - be;
                be = len - tmp;
            }
            return TrimUtils.merge(borders, bs, be, qualityScores.length);
        }
        // No base gave a positive contribution, which includes an empty score array, so the whole
        // read goes.
        borders.n1 = 0;
        borders.n2 = 0;
        return Trimmed.COMPLETELY_TRIMMED;
    }

    @Override
    public String getDescription() {
        return "Removal of low quality sequence. (limit = " + formatter.format(qualLimit) + ").";
    }

    @Override
    public String getShortDescription() {
        return DESCRIPTION;
    }

}
