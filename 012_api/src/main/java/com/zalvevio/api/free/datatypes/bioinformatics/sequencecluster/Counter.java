/*
 * Computes per-position statistics over the matches of a match list or sequence cluster, placed in
 * a global alignment's coordinate space, with one enum constant per statistic. For a single
 * position, calculateValue opens an intersection over that one-position range and walks the
 * children found there. Whole windows use a three-step accumulation protocol instead.
 * startAccumulating creates optional per-counter state, accumulateForMatch adds each match's
 * contribution to an int buffer over its clipped coverage, and doneAccumulating post-processes the
 * buffer. getValues runs that protocol for one counter, and fillValues runs it for several
 * counters in a single shared pass through the matches.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.CircularBulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Arrays;

/**
 * Quantifies the elements of a {@link SequenceCluster} that meet certain criteria in any given 
 * position of the global alignment coordinate space.
 */
public enum Counter {

    /** The number of aligned elements */
    COVERAGE {

        // Counts children whose coverage, without unaligned ends, includes the position. Each
        // successful findChild adds exactly one, so a position covered by three children yields 3.
        @Override
        public int calculateValue(
            MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference, int alignmentPosition
        ) {
            // The range [alignmentPosition, alignmentPosition + 1) restricts the intersection to
            // the single queried column; for example, position 40 gives [40, 41).
            MatchIntersection intersection = MatchListIntersections.alignRange(
                MatchListSession.forMatchList(matchList, globalAlignment, reference), 
                alignmentPosition,
                alignmentPosition + 1
            );
            int coverage = 0;
            while (intersection.findChild(UnalignedEnds.EXCLUDE)) coverage++;
            return coverage;
        }

        // Adds 1 across each child's aligned coverage, excluding ends, for every child of the
        // current match, whatever the match's type.
        @Override
        void accumulateForMatch(
            MatchIntersection intersection, SymbolSource reference, 
            int alignStart, int alignEnd, int[] buffer, Object acc
        ) {
            accumulateIntersectingChildren(
                intersection, UnalignedEnds.EXCLUDE, reference, alignStart, alignEnd, buffer, acc
            );
        }
        
    },
    
    /** The number of aligned elements, including unaligned ends */
    COVERAGE_INCLUDING_ENDS {
        
        // Same as COVERAGE, but a child also counts when only its unaligned ends reach the
        // position, because findChild is given UnalignedEnds.INCLUDE.
        @Override
        public int calculateValue(
            MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference, int alignmentPosition
        ) {
            MatchIntersection intersection = MatchListIntersections.alignRange(
                MatchListSession.forMatchList(matchList, globalAlignment, reference), 
                alignmentPosition,
                alignmentPosition + 1
            );

            int coverage = 0;
            while (intersection.findChild(UnalignedEnds.INCLUDE)) coverage++;
            return coverage;
        }

        @Override
        void accumulateForMatch(
            MatchIntersection intersection, SymbolSource reference, 
            int alignStart, int alignEnd, int[] buffer, Object acc
        ) {
            accumulateIntersectingChildren(
                intersection, UnalignedEnds.INCLUDE, reference, alignStart, alignEnd, buffer, acc
            );
        }
        
    },
    
    /** The number of elements in multi-matches */
    MULTI_MATCH_COVERAGE {
        
        // A child counts only when its enclosing match has a multi-match count above 1, so a match
        // reported once contributes nothing.
        @Override
        public int calculateValue(
            MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference, int alignmentPosition
        ) {
            MatchIntersection intersection = MatchListIntersections.alignRange(
                MatchListSession.forMatchList(matchList, globalAlignment, reference), 
                alignmentPosition,
                alignmentPosition + 1
            );

            int multiMatches = 0;
            while (intersection.findChild(UnalignedEnds.EXCLUDE)) {
                if (1 < intersection.currentMatch().getMultiMatchCount()) multiMatches++;
            }
            return multiMatches;
        }

        // The multi-match test is made once per match. If it passes, every child of that match is
        // accumulated; otherwise the match's children are not visited.
        @Override
        void accumulateForMatch(
            MatchIntersection intersection, SymbolSource reference, 
            int alignStart, int alignEnd, int[] buffer, Object acc
        ) {
            if (1 < intersection.currentMatch().getMultiMatchCount()) {
                accumulateIntersectingChildren(
                    intersection, UnalignedEnds.EXCLUDE, reference, alignStart, alignEnd, buffer, acc
                );
            }
        }
        
    },
    
    /** The number of elements in spliced matches */
    SPLICED_COVERAGE {
        
        // Counts children that belong to a SplicedLocalAlignment match; the type check is made on
        // the current match, not on the child.
        @Override
        public int calculateValue(
            MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference, int alignmentPosition
        ) {
            MatchIntersection intersection = MatchListIntersections.alignRange(
                MatchListSession.forMatchList(matchList, globalAlignment, reference), 
                alignmentPosition,
                alignmentPosition + 1
            );
            int coverage = 0;
            while (intersection.findChild(UnalignedEnds.EXCLUDE)) {
                if (intersection.currentMatch() instanceof SplicedLocalAlignment) coverage++;
            }
            return coverage;
        }

        @Override
        void accumulateForMatch(
            MatchIntersection intersection, SymbolSource reference, 
            int alignStart, int alignEnd, int[] buffer, Object acc
        ) {
            if (intersection.currentMatch() instanceof SplicedLocalAlignment) {
                accumulateIntersectingChildren(
                    intersection, UnalignedEnds.EXCLUDE, reference, alignStart, alignEnd, buffer, acc
                );
            }
        }
        
    },
    
    /** The number of elements not matching the reference exactly */
    NON_PERFECT_MATCH_COVERAGE {
        
        // Counts children, including their unaligned ends, whose match has at least one indel or
        // at least one aligned mismatch against the reference.
        @Override
        public int calculateValue(
            MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference, int alignmentPosition
        ) {
            // Mismatches are measured against the reference residues, read through a circular
            // iterator spanning the reference length. One iterator is built per call and shared by
            // every match visited.
            BulkByteIterator mainResidueIterator = new CircularBulkByteIterator(
                reference.getResidueIterator(), reference.getLength()
            );
            MatchIntersection intersection = MatchListIntersections.alignRange(
                MatchListSession.forMatchList(matchList, globalAlignment, reference),
                alignmentPosition,
                alignmentPosition + 1
            );

            int coverage = 0;
            while (intersection.findChild(UnalignedEnds.INCLUDE)) {
                ScatteredLocalAlignment match = intersection.currentMatch();
                // The indel test comes first, so the mismatch count is only computed for matches
                // with no indels.
                if (
                    0 < match.getIndelCount()
                    || 0 < match.getAlignedMismatchCount(mainResidueIterator)
                ) coverage++;
            }
            return coverage;
        }

        // The accumulator is the circular residue iterator over the reference, created once per
        // window and reused for every match's mismatch count in accumulateForMatch.
        @Override
        Object startAccumulating(
            MatchList matchList, SymbolSource symbolSource, int alignStart, int alignEnd
        ) {
            return new CircularBulkByteIterator(symbolSource.getResidueIterator(), symbolSource.getLength());
        }

        @Override
        void accumulateForMatch(
            MatchIntersection intersection, SymbolSource reference, 
            int alignStart, int alignEnd, int[] buffer, Object acc
        ) {
            ScatteredLocalAlignment match = intersection.currentMatch();
            // acc must be the iterator returned by startAccumulating above, which is why this
            // constant overrides it. As in calculateValue, mismatches are only counted when there
            // are no indels.
            if (0 < match.getIndelCount() || 0 < match.getAlignedMismatchCount((BulkByteIterator)acc)) {
                accumulateIntersectingChildren(
                    intersection, UnalignedEnds.INCLUDE, reference, alignStart, alignEnd, buffer, acc
                );
            }
        }
        
    },
    
    /** The coverage of alignments both of whose mates align */
    PAIRED_END_COVERAGE {
        
        // Counts children whose match is a PairedEndLocalAlignment, excluding unaligned ends.
        @Override
        public int calculateValue(
            MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference, int alignmentPosition
        ) {
            MatchIntersection intersection = MatchListIntersections.alignRange(
                MatchListSession.forMatchList(matchList, globalAlignment, reference), 
                alignmentPosition,
                alignmentPosition + 1
            );

            int coverage = 0;
            while (intersection.findChild(UnalignedEnds.EXCLUDE)) {
                if (intersection.currentMatch() instanceof PairedEndLocalAlignment) coverage++;
            }
            return coverage;
        }

        @Override
        void accumulateForMatch(
            MatchIntersection intersection, SymbolSource reference, 
            int alignStart, int alignEnd, int[] buffer, Object acc
        ) {
            if (intersection.currentMatch() instanceof PairedEndLocalAlignment) {
                accumulateIntersectingChildren(
                    intersection, UnalignedEnds.EXCLUDE, reference, alignStart, alignEnd, buffer, acc
                );
            }
        }
        
    },
    
    /** The coverage of reads contributed by 'broken pair' alignment elements */
    BROKEN_PAIR_COVERAGE {
        
        // Counts children of non-paired-end matches whose sequence carries either the
        // "assembly_paired_end" or the "assembly_paired_end_info" annotation.
        // PairedEndLocalAlignment matches are skipped outright by the continue.
        @Override
        public int calculateValue(
            MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference, int alignmentPosition
        ) {
            MatchIntersection intersection = MatchListIntersections.alignRange(
                MatchListSession.forMatchList(matchList, globalAlignment, reference), 
                alignmentPosition,
                alignmentPosition + 1
            );

            int coverage = 0;
            while (intersection.findChild(UnalignedEnds.EXCLUDE)) {
                ScatteredLocalAlignment match = intersection.currentMatch();
                if (match instanceof PairedEndLocalAlignment) continue;

                BasicSequence bs = match.getBasicSequence();
                if (bs.hasAnnotation("assembly_paired_end") || bs.hasAnnotation("assembly_paired_end_info")) {
                    coverage++;
                }
            }
            return coverage;
        }

        // Mirrors calculateValue: a paired-end match returns before any child is visited, and any
        // other match qualifies only through the annotations on its basic sequence.
        @Override
        void accumulateForMatch(
            MatchIntersection intersection, SymbolSource reference, 
            int alignStart, int alignEnd, int[] buffer, Object acc
        ) {
            ScatteredLocalAlignment match = intersection.currentMatch();
            if (match instanceof PairedEndLocalAlignment) return;

            BasicSequence bs = match.getBasicSequence();
            if (bs.hasAnnotation("assembly_paired_end") || bs.hasAnnotation("assembly_paired_end_info")) {
                accumulateIntersectingChildren(
                    intersection, UnalignedEnds.EXCLUDE, reference, alignStart, alignEnd, buffer, acc
                );
            }
        }
        
    },
    
    /** 
     * The mean distance between paired end mate positions, as rounded unsigned integers; zero for
     * alignment positions not populated by any paired end sequence
     */
    PAIRED_END_DISTANCE {
        
        // Iterates matches rather than children, so each paired-end match counts once at the
        // position however many children it has, and adds its main span size to the running sum.
        @Override
        public int calculateValue(
            MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference, int alignmentPosition
        ) {
            MatchIntersection intersection = MatchListIntersections.alignRange(
                MatchListSession.forMatchList(matchList, globalAlignment, reference), 
                alignmentPosition,
                alignmentPosition + 1
            );
            // The sum is a long so that many large spans can be added without wrapping before the
            // division.
            long distanceSum = 0;
            int pairedEndCoverage = 0;

            while (intersection.findMatch(UnalignedEnds.EXCLUDE)) {
                ScatteredLocalAlignment match = intersection.currentMatch();
                if (match instanceof PairedEndLocalAlignment) {
                    pairedEndCoverage++;
                    distanceSum += match.getMainSpanSize();
                }
            }
            // Zero coverage returns 0 here, which also keeps the division below from dividing by
            // zero.
            if (pairedEndCoverage == 0) return 0;

            // Rounds the mean half up using integer arithmetic. Spans 3 and 4 give sum 7 over 2,
            // so q = 3 and r = 1; 2 * 1 is not below 2, giving 4. Spans 3, 3 and 4 give sum 10
            // over 3, so q = 3, r = 1 and 2 < 3, giving 3.
            int q = (int)(distanceSum / pairedEndCoverage);
            int r = (int)(distanceSum % pairedEndCoverage);

            return q + (2 * r < pairedEndCoverage ? 0 : 1);
        }

        // The accumulator holds one running span sum per window position, with index 0 meaning
        // alignStart. It sits alongside the per-position pair counts kept in the int buffer.
        @Override
        Object startAccumulating(
            MatchList matchList, SymbolSource reference, int alignStart, int alignEnd
        ) {
            return new long[alignEnd - alignStart];
        }

        @Override
        void accumulateForMatch(
            MatchIntersection intersection, SymbolSource reference, 
            int alignStart, int alignEnd, int[] buffer, Object acc
        ) {
            ScatteredLocalAlignment match = intersection.currentMatch();
            if (match instanceof PairedEndLocalAlignment) {
                int dist = match.getMainSpanSize();
                // One range drives both arrays: buffer gets 1 at each position of the match's
                // coverage without ends, and acc gets the match's main span size at the same
                // positions. So buffer[i] and acc[i] always describe the same pairs.
                CircularRange range = intersection.currentMatchAlignCoverage(UnalignedEnds.EXCLUDE);
                addRange(buffer, alignStart, range, alignStart, alignEnd, 1);
                addRange((long[])acc, alignStart, range, alignStart, alignEnd, dist);
            }
        }

        // Replaces each positive pair count in buffer with the rounded mean span at that position,
        // using the same half-up rounding as calculateValue. Positions with a count of 0 stay 0.
        @Override
        void doneAccumulating(MatchList matchList, Object acc, int[] buffer) {
            long[] distSum = (long[])acc;
            for (int i = 0; i < buffer.length; i++) {
                int pairedEndCoverage = buffer[i];
                if (0 < pairedEndCoverage) {
                    long distanceSum = distSum[i];
                    int q = (int)(distanceSum / pairedEndCoverage);
                    int r = (int)(distanceSum % pairedEndCoverage);

                    buffer[i] = q + (2 * r < pairedEndCoverage ? 0 : 1);
                }
            }
        }
        
    },
    
    /** The number of elements whose unaligned ends cover the position */
    UNALIGNED_ENDS_COVERAGE {

        // Counts children whose coverage with unaligned ends reaches the position while their
        // coverage without ends does not contain it, that is, the position lies in an unaligned
        // prefix or suffix.
        @Override
        public int calculateValue(
            MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference, int alignmentPosition
        ) {
            MatchIntersection intersection = MatchListIntersections.alignRange(
                MatchListSession.forMatchList(matchList, globalAlignment, reference), 
                alignmentPosition,
                alignmentPosition + 1
            );

            int coverage = 0;
            while (intersection.findChild(UnalignedEnds.INCLUDE)) {
                CircularRange range = intersection.currentChildAlignCoverage(UnalignedEnds.EXCLUDE);
                if (!range.contains(alignmentPosition)) coverage++;
            }
            return coverage;
        }

        // Walks every child of the current match and adds 1 over its unaligned prefix and its
        // unaligned suffix. Each is built as a circular interval in the alignment length n, so
        // ends crossing the origin wrap.
        @Override
        void accumulateForMatch(
            MatchIntersection intersection, SymbolSource reference, 
            int alignStart, int alignEnd, int[] buffer, Object acc
        ) {
            while (intersection.findChildInCurrentMatch(UnalignedEnds.INCLUDE)) {
                // The prefix runs from the start with ends to the start without ends, and the
                // suffix from the end without ends to the end with ends. For a child aligned over
                // [20, 50) with ends over [15, 58), the prefix is [15, 20) and the suffix is [50,
                // 58).
                int prefixStart = intersection.currentChildAlignStart(UnalignedEnds.INCLUDE);
                int prefixEnd = intersection.currentChildAlignStart(UnalignedEnds.EXCLUDE);
                int suffixStart = intersection.currentChildAlignEnd(UnalignedEnds.EXCLUDE);
                int suffixEnd = intersection.currentChildAlignEnd(UnalignedEnds.INCLUDE);
                int n = intersection.alignLength();

                addRange(
                    buffer, alignStart, CircularRange.fromInterval(prefixStart, prefixEnd, n), alignStart, alignEnd, 1
                );
                addRange(
                    buffer, alignStart, CircularRange.fromInterval(suffixStart, suffixEnd, n), alignStart, alignEnd, 1
                );
            }
        }
        
    };
    
    
    /**
     * Returns the counter value for a single alignment position within a cluster.
     */
    public final int getValue(SequenceCluster cluster, GlobalAlignment globalAlignment, int alignmentPosition) {
        // A SequenceCluster is passed as the match list itself, with its main sequence as the
        // reference.
        return getValue(cluster, globalAlignment, cluster.getMainSequence(), alignmentPosition);
    }

    /**
     * Returns the counter value for a single alignment position.
     */
    public final int getValue(
        MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference, int alignmentPosition
    ) {
        // Delegates to CounterCache with the same arguments and this counter, instead of calling
        // calculateValue here.
        return CounterCache.getFromCache(matchList, globalAlignment, reference, alignmentPosition, this);
    }

    /**
     * Returns counter values within a region of a cluster's alignment coordinate
     * space ({@code [alignStart, alignEnd[}).
     */
    public final int[] getValues(SequenceCluster cluster, GlobalAlignment globalAlignment, int alignStart, int alignEnd) {
        return getValues(cluster, globalAlignment, cluster.getMainSequence(), alignStart, alignEnd);
    }

    /**
     * Returns counter values within a region of a cluster's alignment coordinate
     * space ({@code [alignStart, alignEnd[}).
     */
    public final int[] getValues(
        MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference, 
        int alignStart, int alignEnd
    ) {
        // result has one slot per window position and starts at zero, since accumulation only adds
        // to it. An alignEnd below alignStart makes the allocation throw
        // NegativeArraySizeException.
        int[] result = new int[alignEnd - alignStart];
        Object acc = startAccumulating(matchList, reference, alignStart, alignEnd);

        MatchIntersection intersection = MatchListIntersections.alignRange(
            MatchListSession.forMatchList(matchList, globalAlignment, reference), 
            alignStart, 
            alignEnd
        );
        // Matches are found with ends included, so a match reaching the window only through
        // unaligned ends is still offered to accumulateForMatch, which applies the counter's own
        // ends policy.
        while (intersection.findMatch(UnalignedEnds.INCLUDE)) {
            accumulateForMatch(intersection, reference, alignStart, alignEnd, result, acc);
        }
        // Runs after all matches have been added, because post-processing such as
        // PAIRED_END_DISTANCE's division needs complete per-position totals.
        doneAccumulating(matchList, acc, result);
        return result;
    }
    
    /**
     * Adds 1 over each remaining child of the current match, clipped to [alignStart, alignEnd) and
     * shifted so buffer index 0 corresponds to alignStart. acc and reference are not used here.
     */
    void accumulateIntersectingChildren(
        MatchIntersection intersection, UnalignedEnds ends, SymbolSource reference, 
        int alignStart, int alignEnd, int[] buffer, Object acc
    ) {
        while (intersection.findChildInCurrentMatch(ends)) {
            addRange(buffer, alignStart, intersection.currentChildAlignCoverage(ends), alignStart, alignEnd, 1);
        }
    }
    
    
    /**
     * Adds value over range, clipped to [clipStart, clipEnd) and shifted by arrayStart. A wrapped
     * range is split into lowerBound() to end() and start() to upperBound(), each clipped
     * separately. If lowerBound() is 0 and upperBound() is 100, a range from 95 wrapping to end 5
     * in window [0, 10) gives a first piece from 0 to 5 and a second piece whose start, 95, lies
     * above its end, 10.
     */
    private static void addRange(
        int[] array, int arrayStart, CircularRange range, int clipStart, int clipEnd, int value
    ) {
        if (range.isWrapped()) {
            ArrayTools.add(array, Math.max(range.lowerBound(), clipStart) - arrayStart, Math.min(range.end(), clipEnd) - arrayStart, value);
            ArrayTools.add(array, Math.max(range.start(), clipStart) - arrayStart, Math.min(range.upperBound(), clipEnd) - arrayStart, value);
        } else {
            ArrayTools.add(array, Math.max(range.start(), clipStart) - arrayStart, Math.min(range.end(), clipEnd) - arrayStart, value);
        }
    }

    /**
     * Same splitting and clipping as the int version, applied to the long span sums used by
     * PAIRED_END_DISTANCE.
     */
    private static void addRange(
        long[] array, int arrayStart, CircularRange range, int clipStart, int clipEnd, long value
    ) {
        if (range.isWrapped()) {
            ArrayTools.add(array, Math.max(range.lowerBound(), clipStart) - arrayStart, Math.min(range.end(), clipEnd) - arrayStart, value);
            ArrayTools.add(array, Math.max(range.start(), clipStart) - arrayStart, Math.min(range.upperBound(), clipEnd) - arrayStart, value);
        } else {
            ArrayTools.add(array, Math.max(range.start(), clipStart) - arrayStart, Math.min(range.end(), clipEnd) - arrayStart, value);
        }
    }

    /**
     * The default accumulator is null. Constants needing extra per-window state override this and
     * receive the returned object as acc.
     */
    Object startAccumulating(MatchList matchList, SymbolSource reference, int alignStart, int alignEnd) {
        return null;
    }

    /**
     * Called once per match the intersection reaches. Implementations add into buffer, whose index
     * 0 is alignStart, and may consume the current match's children.
     */
    abstract void accumulateForMatch(
        MatchIntersection intersection, SymbolSource reference, 
        int alignStart, int alignEnd, int[] buffer, Object acc
    );

    /**
     * Called once after all matches. The default leaves buffer holding the accumulated counts.
     */
    void doneAccumulating(MatchList matchList, Object acc, int[] buffer) {
        // by default, nothing needs to be done
    }
    
    /**
     * Specialized method that fills in multiple counter values at once, with 
     * better performance than filling in each of them separately.
     * 
     * The values corresponding to a given counter are stored in the matching
     * array in {@code buffers}. {@code counters} and {@code buffers} must have equal 
     * lengths.
     * 
     * The arrays in {@code buffers} must be equal to or longer than
     * {@code alignEnd - alignStart}.
     */
    public static final void fillValues(
        SequenceCluster cluster, GlobalAlignment globalAlignment, 
        int alignStart, int alignEnd, Counter[] counters, int[][] buffers
    ) {
        fillValues(cluster, globalAlignment, cluster.getMainSequence(), alignStart, alignEnd, counters, buffers);
    }

    /**
     * Specialized method that fills in multiple counter values at once, with 
     * better performance than filling in each of them separately.
     * 
     * The values corresponding to a given counter are stored in the matching
     * array in {@code buffers}. {@code counters} and {@code buffers} must have equal 
     * lengths.
     * 
     * The arrays in {@code buffers} must be equal to or longer than
     * {@code alignEnd - alignStart}.
     */
    public static final void fillValues(
        MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference, 
        int alignStart, int alignEnd, Counter[] counters, int[][] buffers
    ) {
        // counters[j] writes only into buffers[j], so the two arrays must pair one to one.
        if (counters.length != buffers.length) {
            throw new IllegalArgumentException("Counter/buffer mismatch");
        }
        
        Object[] accs = new Object[counters.length];
        for (int i = 0; i < counters.length; i++) {
            // Buffers may be longer than the window. Only the first alignEnd - alignStart entries
            // receive counts, but the whole array is zeroed next.
            if (buffers[i].length < alignEnd - alignStart) {
                throw new IllegalArgumentException("Insufficient buffer space");
            }
            // Zeroing is needed because accumulateForMatch only adds to the buffer, and a buffer
            // may hold values from earlier use.
            Arrays.fill(buffers[i], 0);
            accs[i] = counters[i].startAccumulating(matchList, reference, alignStart, alignEnd);
        }
        
        MatchIntersection intersection = MatchListIntersections.alignRange(
            MatchListSession.forMatchList(matchList, globalAlignment, reference), 
            alignStart,
            alignEnd
        );
        // One pass over the matches serves every counter, instead of one intersection per counter
        // as repeated getValues calls would need.
        while (intersection.findMatch(UnalignedEnds.INCLUDE)) {
            for (int j = 0; j < counters.length; j++) {
                counters[j].accumulateForMatch(intersection, reference, alignStart, alignEnd, buffers[j], accs[j]);
                // Counters may consume the current match's children through
                // findChildInCurrentMatch. Rewinding restores the intersection to the current
                // match, so the next counter sees the same children.
                intersection.rewindToCurrentMatch();
            }
        }

        // Each counter finalizes its own buffer with its own accumulator, in the order of
        // counters.
        for (int j = 0; j < counters.length; j++) {
            counters[j].doneAccumulating(matchList, accs[j], buffers[j]);
        }
    }
    
    /**
     * Returns the counter value for a single alignment position within a cluster.
     */
    public final int calculateValue(SequenceCluster cluster, GlobalAlignment globalAlignment, int alignmentPosition) {
      // Passes the cluster as the match list and its main sequence as the reference, computing
      // directly rather than through the CounterCache used by getValue.
      return calculateValue(cluster, globalAlignment, cluster.getMainSequence(), alignmentPosition);
    }
    
    /**
     * Returns the counter value for a single alignment position.
     */
    public abstract int calculateValue(
        MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference, int alignmentPosition
    );
}
