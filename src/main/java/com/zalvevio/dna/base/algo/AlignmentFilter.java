package com.zalvevio.dna.base.algo;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SplicedLocalAlignment;

/**
 * Decides whether a read alignment is extracted: its position against a region of the reference,
 * then its paired status, specificity, alignment quality and splicing. Each pair of opposite
 * options (unique/multiple, perfect/nonperfect, spliced/nonspliced) filters only when exactly one
 * of them is set; with neither set nothing is accepted.
 */
public final class AlignmentFilter {

    private AlignmentFilter() {
    }

    /**
     * @param match the read alignment
     * @param residueIterator the residues of the reference, for counting mismatches
     * @param referenceLength the length of the reference
     * @param start start of the region (inclusive)
     * @param end end of the region (exclusive); may pass the reference length on a circular reference
     * @param inIntervalMatches true: the alignment must lie within the region; false: it must overlap it
     * @return true when the alignment passes every filter
     */
    public static boolean accepts(ScatteredLocalAlignment match, BulkByteIterator residueIterator, int referenceLength,
            int start, int end, boolean inIntervalMatches, boolean pairedMatches, boolean brokenPairMatches,
            boolean singleMatches, boolean selectUnique, boolean selectMultiple, boolean selectPerfect,
            boolean selectNonperfect, boolean selectSpliced, boolean selectNonspliced) {
        if (!isInRegion(match, referenceLength, start, end, inIntervalMatches)) {
            return false;
        }

        // Every read is exactly one of: an intact pair, a read of a broken pair, a single read.
        boolean isPaired = match instanceof PairedEndLocalAlignment;
        boolean isBroken = match.getBasicSequence().hasAnnotation("assembly_paired_end_info")
                || match.getBasicSequence().hasAnnotation("assembly_paired_end");
        if (isPaired && !pairedMatches) {
            return false;
        }
        if (!isPaired && isBroken && !brokenPairMatches) {
            return false;
        }
        if (!isPaired && !isBroken && !singleMatches) {
            return false;
        }

        if (!selectUnique && !selectMultiple) {
            return false;
        }
        if (selectUnique != selectMultiple) {
            boolean unique = match.getMultiMatchCount() <= 1;
            if (selectUnique != unique) {
                return false;
            }
        }

        if (!selectPerfect && !selectNonperfect) {
            return false;
        }
        if (selectPerfect != selectNonperfect) {
            boolean perfect = match.getIndelCount() == 0 && match.getAlignedMismatchCount(residueIterator) == 0;
            if (selectPerfect != perfect) {
                return false;
            }
        }

        if (!selectSpliced && !selectNonspliced) {
            return false;
        }
        if (selectSpliced != selectNonspliced) {
            boolean spliced = match instanceof SplicedLocalAlignment;
            if (selectSpliced != spliced) {
                return false;
            }
        }
        return true;
    }

    /**
     * Positions past the reference length (a read or region across the origin of a circular
     * reference) are also compared folded back into the reference.
     */
    private static boolean isInRegion(ScatteredLocalAlignment match, int referenceLength, int start, int end, boolean inIntervalMatches) {
        if (end < start) {
            end += referenceLength;
        }
        int mainStart = match.getMainStartPosition();
        int mainEnd = match.getMainEndPosition();
        // A region covering the whole reference holds every read
        if (end - start >= referenceLength) {
            return true;
        }
        if (test(mainStart, mainEnd, start, end, inIntervalMatches)) {
            return true;
        }
        if (mainEnd <= referenceLength && end <= referenceLength) {
            return false;
        }
        int mainLength = mainEnd - mainStart;
        int wrappedMainEnd = mainEnd % referenceLength;
        int wrappedMainStart = wrappedMainEnd - mainLength;
        int wrappedEnd = end % referenceLength;
        int wrappedStart = wrappedEnd - (end - start);
        return test(wrappedMainStart, wrappedMainEnd, start, end, inIntervalMatches)
                || test(wrappedMainStart, wrappedMainEnd, wrappedStart, wrappedEnd, inIntervalMatches)
                || test(mainStart, mainEnd, wrappedStart, wrappedEnd, inIntervalMatches);
    }

    private static boolean test(int matchStart, int matchEnd, int regionStart, int regionEnd, boolean inIntervalMatches) {
        if (inIntervalMatches) {
            return matchStart >= regionStart && matchEnd <= regionEnd;
        }
        return matchEnd > regionStart && matchStart < regionEnd;
    }
}
