package com.zalvevio.api.genomics.base.transcript;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Comparator;

/**
 * Compares {@link Feature}s to determine which to prefer. The logic is contained in {@link TranscriptQualityStateComparator}. This class simply wraps that
 * {@code Comparator} to operate on {@code Feature}s instead.
 *
 * This means, that comparing {@code Feature}s like this:
 *
 * <pre>
 * Feature f;
 * Feature g;
 * int relation = PreferredTranscriptComparator.INSTANCE.compare(f, g);
 * </pre>
 *
 * is similar to comparing {@code TranscriptQualityState}s like this:
 *
 * <pre>
 * Feature f;
 * Feature g;
 * TranscriptQualityState tqsF = TranscriptQualityState.of(f);
 * TranscriptQualityState tqsG = TranscriptQualityState.of(g);
 * int relation = TranscriptQualityStateComparator.INSTANCE.compare(tqsF, tqsG);
 * </pre>
 *
 */
public class PreferredTranscriptComparator implements Comparator<Feature>{

    /**
     * Singleton instance.
     */
    public static final Comparator<Feature> INSTANCE = new PreferredTranscriptComparator();

    /**
     * Compare two {@code Features}, see the documentation of {@link TranscriptQualityStateComparator#compare} for the details.
     *
     * @param o1 First {@code Feature} to compare.
     * @param o2 Second {@code Feature} to compare.
     * @return A negative integer, zero, or a positive integer as the first {@code Feature} is less than, equal to, or greater than the second.
     * @see TranscriptQualityStateComparator
     * @see TranscriptQualityState
     */
    @Override
    public int compare(Feature o1, Feature o2) {
        // Each call builds a fresh TranscriptQualityState for both features, so names and
        // annotations are read again on every comparison. When sorting many features, converting
        // once with TranscriptQualityState.fromFeatures and sorting those states avoids repeating
        // that work.
        TranscriptQualityState s1 = TranscriptQualityState.of(o1);
        TranscriptQualityState s2 = TranscriptQualityState.of(o2);
        return TranscriptQualityStateComparator.INSTANCE.compare(s1,s2);
    }


}
