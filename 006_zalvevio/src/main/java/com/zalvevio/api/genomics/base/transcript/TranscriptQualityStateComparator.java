package com.zalvevio.api.genomics.base.transcript;

import java.util.Comparator;

/**
 * Comparator that orders {@link TranscriptQualityState}s so that preferred transcripts come first.
 * <p>
 * If both transcripts have a priority (as determined by {@link com.zalvevio.api.clc.algorithms.variation.PrioritizedTranscriptTools}),
 * the one with the lower priority value is preferred.
 * <p>
 * Next, the transcripts are sorted according to RefSeq ID. A transcript with a high quality RefSeq ID is preferred over any transcript with a low quality RefSeq ID, or none.
 * <p>
 * If the RefSeq data is not conclusive, the sort will continue with a comparison where some Ensembl data is involved.
 * <p>
 * Transcripts marked as <code>protein_coding</code> are preferred.
 * <p>
 * Finally, a lower transcript support level is preferred, and a transcript without one comes last.
 */
public class TranscriptQualityStateComparator implements Comparator<TranscriptQualityState> {

    /**
     * Singleton instance.
     */
    public static final Comparator<TranscriptQualityState> INSTANCE = new TranscriptQualityStateComparator();

    @Override
    public int compare(TranscriptQualityState o1, TranscriptQualityState o2) {
        Number p1 = o1.getPriority();
        Number p2 = o2.getPriority();

        // Priority decides only when both sides have one. If only one side is prioritized, the
        // comparison falls through to RefSeq quality, so a prioritized transcript does not
        // automatically beat an unprioritized one. Values are compared as longs, so 1.2 and 1.8
        // tie.
        if (p1 != null && p2 != null) {
            int byPriority = Long.compare(p1.longValue(), p2.longValue()); // prioritization directly overrides all other considerations

            if (byPriority != 0) {
                return byPriority;
            }
        }

        TranscriptQualityState.RefSeqQuality rsq1 = o1.getRefSeqQuality();
        TranscriptQualityState.RefSeqQuality rsq2 = o2.getRefSeqQuality();

        int byRsq = doCompareLowIsGood(rsq1, rsq2);

        if (byRsq != 0) {
            return byRsq;
        }

        // ok it's fair to postpone Ensembl until we cannot decide.


        boolean ec1 = o1.isEnsemblProteinCoding();
        boolean ec2 = o2.isEnsemblProteinCoding();

        int byEc = Boolean.compare(ec2, ec1); // Inverse. False < true. But we prefer true!

        if (byEc != 0) {
            return byEc;
        }


        Integer etsl1 = o1.getEnsemblTranscriptSupportLevel();
        Integer etsl2 = o2.getEnsemblTranscriptSupportLevel();

        int byTranscriptSupportLevel = doCompareLowIsGood(etsl1, etsl2);

        if (byTranscriptSupportLevel != 0) {
            return byTranscriptSupportLevel;
        }

        // Zero means tied on every criterion, not that the features are the same. A stable sort
        // keeps such ties in input order.
        return 0;
    }

    /**
     * Smaller values come first and null always sorts after any value. For example, support level
     * 1 beats 5, and both beat no level.
     */
    private static <T extends Comparable<T>> int doCompareLowIsGood(T lhs, T rhs) {
        if (lhs == null && rhs == null) {
            return 0;
        }

        if (lhs == null) {
            return 1;
        }

        if (rhs == null) {
            return -1;
        }

        return lhs.compareTo(rhs);
    }
}
