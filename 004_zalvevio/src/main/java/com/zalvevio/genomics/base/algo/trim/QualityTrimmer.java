package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

import java.text.NumberFormat;

/**
 * Keeps the single highest-scoring run of bases, found as a maximum-sum subarray over per-base
 * scores.
 */
public class QualityTrimmer implements TrimMethod {
    final double qualityLimit;
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    public QualityTrimmer(double qualityLimit) {
        this.qualityLimit = qualityLimit;
    }

    /**
     * All instances are equal whatever their qualityLimit, so the hash depends only on the class.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualityTrimmer;
    }

    @Override
    public TrimMethod.TrimResult2 trim(BasicSequence seq, ReadPairType readPairType, DoubleInt result) {
        //Try to find a QualityScores data
        QualityScores qs = TraceDataTools.getQualityScores(seq);
        // If none have been found, exit.
        if (qs == null) {
            return TrimResult2.NOTHING_TRIMMED;
        }
        // If we found confidence data, use it.
        byte[] quality = qs.getConfidence();
        // If quality array is reversed, take the reverse=true path.
        boolean reverse = qs.isReverse();

        int bestStart = 0;
        int bestEnd = 0;
        double score = 0;
        double bestScore = 0;
        int start = 0;
        boolean reset = true;
        for (int p = 0, pLen = quality.length; p < pLen; p++) {
            // Each base adds qualityLimit minus its probability: with limit 0.05, a probability of
            // 0.01 adds 0.04 and 0.5 subtracts 0.45.
            score += qualityLimit - TraceDataReaderTools.toProbability(quality[p]);
            if (reset) {
                start = p;
                reset = false;
            }

            // If the accumulated score goes below 0, reset it,
            // since a negative prefix cannot improve the best subsequence.
            if (score < 0) {
                score = 0;
                reset = true;
            }

            // And check local maximum.
            if (score > bestScore) {
                bestScore = score;
                bestStart = start;
                bestEnd = p;
            }
        }
        // Makes bestEnd exclusive, so the kept run is [bestStart, bestEnd).
        bestEnd++;
        // Only a strictly positive score keeps anything; an empty quality array leaves it at 0 and
        // trims everything.
        if (bestScore > 0) {
            if (reverse) {
                // Reverse the values just computed.
                int tmp = bestStart;
                // Mirrors the run onto forward coordinates: length 10 with [2, 5) becomes [5, 8).
                bestStart = quality.length - bestEnd;
                bestEnd = quality.length - tmp;
            }
            return TrimResultHelper.trimResult(result, bestStart, bestEnd, quality.length);
        } else {
            // Everything removed by the trimming.
            result.n1 = 0;
            result.n2 = 0;
            return TrimResult2.COMPLETELY_TRIMMED;
        }
    }

    @Override
    public String getDescription() {
        return "Removal of low quality sequence. (limit = " + numberFormat.format(qualityLimit) + ").";
    }

    public static final String NAME = "Trim on quality";

    @Override
    public String getName() {
        return NAME;
    }
}
