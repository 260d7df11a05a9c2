/*
 * Computes per-feature read coverage and whole-dataset statistics from a match list mapped onto a
 * linear or circular sequence. `calculate` is called once per feature. For each interval of the
 * feature it walks the overlapping matches and their child alignments, marks covered alignment
 * columns in bit sets and fills a `CoverageData` with both-strand, forward and reverse counts. The
 * read and base totals, the seen-read marks and the union of earlier target regions live in fields
 * and grow across calls. `computeStats` therefore reports correct totals only after every feature
 * has gone through `calculate`.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;

import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

public final class CoverageCalculator {
    private final MatchList matchList;
    private final int readCount;
    private final int matchCount;
    private final GlobalAlignment globalAlignment;
    private final int alignmentLength;
    private final SymbolSource symbols;
    private final int sequenceLength;
    private final Filter<ScatteredLocalAlignment> filter;
    /**
     * Marks each read (match and mate) the first time any feature touches it, across all
     * `calculate` calls, so `totalMatches` and `uniqueMatches` count each read once overall.
     */
    private final PairedReadSet seenReads;
    /**
     * Running counters summed over every `calculate` call and read by `computeStats`; the `unique`
     * ones leave out matches the filter rejects.
     */
    private int totalMatches = 0;
    private int uniqueMatches = 0;
    private long coveredTotal = 0;
    private long uniqueCovered = 0;
    /**
     * Union of all feature regions seen so far; a later feature's intersection with it is the
     * overlap whose bases are kept out of the global base totals.
     */
    private Region targetRegion = null;
    private boolean targetOverlaps = false;
    private boolean crossesOrigin = false;


    /**
     * Two bits per match, one for each read of a pair: bit `matchIndex*2 + childIndex`, so the
     * right read of match 5 is bit 11.
     */
    private static class PairedReadSet {
        private final BitSet marks;

        public PairedReadSet(final int matchCount) {
            this.marks = new BitSet(matchCount*2);
        }

        public void mark(final int matchIndex, final int childIndex) {
            checkChildIndex(childIndex);
            marks.set(matchIndex*2 + childIndex);
        }

        /**
         * Only 0 (left or single read) and 1 (right read) are accepted, which keeps each match's
         * pair of bits from spilling into the next match.
         */
        private void checkChildIndex(final int childIndex) {
            if (childIndex < 0) {
                throw new IllegalArgumentException("Child index can't be less than zero");
            }
            if (childIndex > 1) {
                throw new IllegalArgumentException("Only paired reads are supported");
            }
        }

        public boolean isMarked(final int matchIndex, final int childIndex) {
            checkChildIndex(childIndex);
            return marks.get(matchIndex*2 + childIndex);
        }
    }

    public CoverageCalculator(final MatchList matchList, final SymbolSource symbols, final Filter<ScatteredLocalAlignment> filter) {
        this.matchList = matchList;
        this.matchCount = matchList.getMatchCount();
        this.readCount = matchList.getReadCount();
        this.globalAlignment = matchList.getGlobalAlignment();
        this.alignmentLength = globalAlignment.getLength(false);
        this.symbols = symbols;
        this.sequenceLength = symbols.getLength();
        this.filter = filter;
        this.seenReads = new PairedReadSet(matchCount);
    }

    public FeatureCoverage calculate(Feature feature, Target<String> out_targetWarning) {
        // On a circular sequence the region is linearized first, so it can be sorted and its
        // overlaps merged, then circularized again at 93.
        Region original = symbols.isLinear() ? feature.getRegion()
                : RegionTools.getLinearized(feature.getRegion(), sequenceLength);
        Region linear = RegionTools.getOrderedRegionWithoutOverlaps(original);
        Region region = symbols.isLinear() ? linear : RegionTools.getCircularized(linear, sequenceLength);

        int regionSize = region.getSize();
        boolean isMinus = region.getStrand() == Region.Strand.MINUS;

        
        // Warns on the unmerged region, because merging and reordering would hide the wrap-around
        // order.
        checkOrigin(original, out_targetWarning);

        Region targetOverlap = trackTargetOverlap(region, out_targetWarning);

        int uniqueReads = 0;
        // Unlike `seenReads`, this set is fresh for each feature, so `uniqueReads` counts the
        // reads that touch this feature even when an earlier feature already counted them.
        PairedReadSet seenCoveredReads = new PairedReadSet(matchCount);
        // This local sum is separate from the field `this.uniqueCovered`. It uses
        // `coveredCovered`, which includes overlap bases, so it gives this feature's own covered
        // bases.
        long uniqueCovered = 0;
        // Offset of the current interval within the concatenated feature, advanced at 222 so
        // positions from later intervals land after earlier ones in `coverageData`.
        int index = 0;
        CoverageData coverageData = new CoverageData(regionSize);
        for (Iterator iterator = region.iterator(); iterator.hasNext();) {
            Interval interval = (Interval) iterator.next();
            int regionStart = interval.getFirstPos().getMin();
            int regionEnd = interval.getLastPos().getMax();
            MatchIntersection intersection = MatchListIntersections.mainRange(
                    MatchListSession.forMatchList(matchList, globalAlignment, symbols), regionStart, regionEnd);
            while (intersection.findMatch(UnalignedEnds.EXCLUDE)) {
                ScatteredLocalAlignment match = intersection.currentMatch();

                boolean excluded = !filter.doesInclude(match);

                int matchAlignStart = intersection.currentMatchAlignStart(UnalignedEnds.EXCLUDE);
                int matchAlignEnd = intersection.currentMatchAlignEnd(UnalignedEnds.EXCLUDE);
                BitSet coveredMatch = new BitSet(matchAlignEnd-matchAlignStart);
                BitSet coveredCovered = new BitSet(matchAlignEnd-matchAlignStart);


                List<Interval> intervals = CreateList.of();

                while (intersection.findChildInCurrentMatch(UnalignedEnds.EXCLUDE)) {
                    BasicLocalAlignment child = intersection.currentChild();
                    // Zero-length children cover nothing and are skipped before any read is
                    // counted.
                    if (child.getMainStartPosition() == child.getMainEndPosition()) {
                        continue;
                    }

                    int matchIndex = ((IndexSequenceLocator)intersection.currentMatchLocator()).getIndex();

                    int childIndex = intersection.currentChildIndex();
                    // In a paired match the children from `getRightAlignmentIndex()` onward belong
                    // to the right read, so they map to child slot 1.
                    boolean isRightAlignment = match instanceof PairedEndLocalAlignment &&
                            ((PairedEndLocalAlignment)match).getRightAlignmentIndex() <= childIndex;

                    if (!seenReads.isMarked(matchIndex, isRightAlignment ? 1 : 0)) {
                        totalMatches++;
                        if (!excluded) {
                            uniqueMatches++;
                        }
                        seenReads.mark(matchIndex, isRightAlignment ? 1 : 0);
                    }
                    if (!excluded && !seenCoveredReads.isMarked(matchIndex, isRightAlignment ? 1 : 0)) {
                        uniqueReads++;
                        seenCoveredReads.mark(matchIndex, isRightAlignment ? 1 : 0);
                    }


                    // Positions past the sequence end, from matches that wrap a circular sequence,
                    // are folded back by the modulo so they can be compared with the region
                    // bounds.
                    int childStart = child.getMainStartPosition() % sequenceLength;
                    int childEnd = child.getMainEndPosition() % sequenceLength;

                    // A child start outside the interval is clamped to the interval start;
                    // likewise an end outside is clamped to the interval end.
                    int start = childStart >= regionStart && childStart < regionEnd
                            ? childStart
                            : regionStart;

                    int end = childEnd > regionStart && childEnd <= regionEnd
                            ? childEnd
                            : regionEnd;

                    // When the clamped start is not before the end, the child wraps the origin.
                    // For example, with interval 0..100 and a child from 90 to 10, the code adds
                    // [0,10) and [90,100).
                    if (start >= end) {//cover the wrapping
                        addInterval(coveredMatch, coveredCovered, intervals, targetOverlap, intersection, regionStart, end);
                        addInterval(coveredMatch, coveredCovered, intervals, targetOverlap, intersection, start, regionEnd);

                    }
                    else {
                        addInterval(coveredMatch, coveredCovered, intervals, targetOverlap, intersection, start, end);
                    }
                }

                // Matches whose children were all zero-length add nothing, not even to the totals.
                if (intervals.isEmpty()) {
                    continue;
                }

                // Overlap bases were kept out of `coveredMatch`, so `coveredTotal` and
                // `this.uniqueCovered` count a base shared by two target regions only once.
                int matchCoveredCount = coveredMatch.cardinality();
                coveredTotal += matchCoveredCount;
                // Excluded matches still count toward `coveredTotal` but add nothing to the
                // feature's per-position coverage or unique totals.
                if (excluded) {
                    continue;
                }
                this.uniqueCovered += matchCoveredCount;
                long covered =  coveredCovered.cardinality();
                uniqueCovered += covered;

                // The child intervals are merged first, so a position covered by both reads of a
                // pair, or by two children, adds 1 to the both-strand count only once.
                for (Iterator positionIterator = RegionTools.getOrderedRegionWithoutOverlaps(new Region(
                        intervals)).iterator(); positionIterator.hasNext();) {
                    Interval positionInterval = (Interval) positionIterator.next();
                    for (int position = positionInterval.getFirstPos().getMin(); position < positionInterval.getLastPos()
                            .getMax(); position++) {
                        // Example: with `index` 0 and interval start 100, position 102 gives 2; on
                        // a minus-strand feature of size 10 that becomes 10-1-2 = 7, so the export
                        // runs in feature orientation.
                        int exportIndex = index + position - regionStart;

                        exportIndex = isMinus
                                ? regionSize - 1 - exportIndex
                                : exportIndex;

                        coverageData.incrementBoth(exportIndex);
                        if (match instanceof PairedEndLocalAlignment) {
                            PairedEndLocalAlignment pairedMatch = (PairedEndLocalAlignment)match;
                            CompoundLocalAlignment left = pairedMatch.getLeftLocalAlignment();
                            CompoundLocalAlignment right = pairedMatch.getRightLocalAlignment();

                            boolean leftIsReverse = ReverseTools.isReversed(left);
                            boolean rightIsReverse = ReverseTools.isReversed(right);

                            // Each mate is tested on its own, so one position can add to both the
                            // forward and the reverse count while the both-strand count rises by
                            // one.
                            if (alignmentCovers(left, position)) {
                                recordPosition(coverageData, exportIndex, leftIsReverse, isMinus);
                            }

                            if (alignmentCovers(right, position)) {
                                recordPosition(coverageData, exportIndex, rightIsReverse, isMinus);
                            }
                        }
                        else {
                            boolean isReverse = ReverseTools.isReversed(match.getBasicSequence());
                            recordPosition(coverageData, exportIndex, isReverse, isMinus);
                        }
                    }
                }
            }

            index += interval.getMaxLength();
        }

        // The fraction of symbols is worked out over the merged region, not the feature's original
        // region.
        double fraction = RegionSequenceTools.getFractionOfSymbols(symbols, region);

        return new FeatureCoverage(feature.getFeatureWithRegion(region), uniqueReads, uniqueCovered, fraction, coverageData);
    }

    /**
     * XOR flips the read strand on a minus-strand feature: a reversed read on a minus feature
     * counts as forward, and a forward read counts as reverse.
     */
    private void recordPosition(CoverageData coverageData, int exportIndex, boolean reverse, boolean isMinus) {
        if (reverse ^ isMinus) {
            coverageData.incrementReverse(exportIndex);
        }
        else {
            coverageData.incrementForward(exportIndex);
        }
    }

    private boolean alignmentCovers(CompoundLocalAlignment alignment, int index) {
        for (int i = 0; i < alignment.getChildLocalAlignmentCount(); i++) {
            int start = alignment.getChildLocalAlignment(i).getMainStartPosition();
            int stop = alignment.getChildLocalAlignment(i).getMainEndPosition();

            // A child that ends before the sequence end covers [start, stop).
            if (start <= index && index < stop && stop < sequenceLength) return true;
            // A child that runs past the sequence end wraps. With length 1000 and a child
            // 990..1010, the stop folds to 10, so index 5 and index 995 are both covered.
            if ((start <= index || index < (stop % sequenceLength)) && stop >= sequenceLength) return true;
        }

        return false;
    }

    private void checkOrigin(Region region, Target<String> out_targetWarning) {
        long intervals = region.numIntervals();
        if (intervals > 1) {
            // With more than one interval, a first start at or after the last end means the
            // intervals wrap around position 0.
            if (region.getIntervalAt(0).getFirstPos().getMin() >= region.getIntervalAt((int)intervals-1).getLastPos().getMax()) {
                out_targetWarning.put("Target region "+region.toString()+" crosses the origin. Due to this, the results may not be accurate.");
                crossesOrigin = true;
            }
        }
    }

    private Region trackTargetOverlap(Region region, Target<String> out_targetWarning) {
        Region overlap = null;
        // The returned overlap is null for the first feature. Once any region has been stored,
        // `targetOverlaps` becomes true on each later call, even when the intersection is empty.
        if (this.targetRegion != null) {
            overlap = this.targetRegion.getIntersection(region);
            if (overlap != null && overlap.getSize() != 0) {
                out_targetWarning.put("Regions in the target regions track are overlapping. Due to this, the reads mapping in the overlap "+overlap.toString()+" will contribute to the coverage of all targeted regions in the overlap.");
            }

            this.targetRegion = this.targetRegion.getUnion(region);
            this.targetOverlaps = true;
        } else {
            this.targetRegion = region;
        }
        return overlap;
    }

    private void addInterval(BitSet covered, BitSet coveredCovered, List<Interval> intervals, Region targetOverlap, MatchIntersection intersection, int start, int stop) {
        // The interval bounds are main-sequence positions and are converted to alignment columns
        // before the walk; the interval is kept in main coordinates for the export loop.
        collectPositions(covered, coveredCovered, targetOverlap, intersection, globalAlignment.getAlignmentPositionMain(false, start, true), globalAlignment.getAlignmentPositionMain(false, stop, false));
        intervals.add(Interval.createSimple(start, stop));
    }

    private void addAllPositions(BitSet covered, MatchIntersection intersection) {
        // Passing -1 for both bounds walks the whole child with no target exclusion, and the same
        // bit set serves as both outputs.
        collectPositions(covered, covered, null, intersection, -1, -1);
    }

    private void collectPositions(BitSet covered, BitSet coveredCovered, Region targetOverlap, MatchIntersection intersection, int start, int stop) {
        // Bits are indexed from the match's first aligned column, matching the size given to the
        // bit sets.
        int alignAlignStart = intersection.currentMatchAlignStart(UnalignedEnds.EXCLUDE);
        // A match reaching past the alignment length wraps, so the stop test below compares
        // wrapped positions unless the stop is exactly the alignment end.
        boolean crossesEnd = intersection.currentMatchAlignEnd(UnalignedEnds.EXCLUDE) > alignmentLength;
        boolean reachedEnd = stop == alignmentLength;

        GlobalCursor cursor = intersection.currentChildGlobalCursor(UnalignedEnds.EXCLUDE);
        if (start != -1) {
            cursor.moveTo(start);
        }
        do {
                switch (cursor.alignType()) {
                    case RES_RES:
                    case GAP_RES:
                        // Only `RES_RES` and `GAP_RES` columns are marked. `coveredCovered` always
                        // receives the column; `covered` skips columns whose main position lies in
                        // the overlap with earlier target regions.
                        coveredCovered.set(cursor.alignPosition() - alignAlignStart);

                        if (targetOverlap != null && targetOverlap.getSize() != 0) {
                            int main = getMainOffset(cursor);
                            if (targetOverlap.isInRegion(main, false)) {
                                // This `break` leaves only the switch, which skips the `covered`
                                // bit for this column.
                                break;
                            }
                        }
                        covered.set(cursor.alignPosition() - alignAlignStart);
                        break;
                }
        } while (cursor.next() && (stop == -1 || (
                !crossesEnd && cursor.alignPosition() < stop ||
                        crossesEnd && (reachedEnd && cursor.alignPosition() < stop
                                || !reachedEnd && getReadOffset(cursor) < stop))
        ));
    }

    private int getReadOffset(GlobalCursor cursor) {
        return cursor.alignPosition() % alignmentLength;
    }

    private int getMainOffset(GlobalCursor cursor) {
        return globalAlignment.getMainPosition(false, cursor.alignPosition()) % sequenceLength;
    }

    public Pair<CoverageStats, CoverageStats> computeStats(String source) throws InterruptedException {
        // Assumes each paired match holds two reads. For example, 10 matches and 14 reads give 4
        // paired and 6 single, so `readTotal` at 357 is 6 + 8 = 14.
        int pairedReads = getReadCount() - getMatchCount();
        int singleReads = getMatchCount() - pairedReads;

        int uniqueReads = 0;
        long totalBases = 0;
        long uniqueBases = 0;
        MatchIntersection intersection = MatchListIntersections.allMatches(MatchListSession.forMatchList(matchList, globalAlignment, symbols));
        while (intersection.findMatch(UnalignedEnds.EXCLUDE)) {
            ScatteredLocalAlignment match = intersection.currentMatch();

            boolean excluded = !filter.doesInclude(match);

            int matchAlignStart = intersection.currentMatchAlignStart(UnalignedEnds.EXCLUDE);
            int matchAlignEnd = intersection.currentMatchAlignEnd(UnalignedEnds.EXCLUDE);
            BitSet coveredMatch = new BitSet(matchAlignEnd-matchAlignStart);


            // Each child of an included match adds one read, so here a pair counts as two.
            while (intersection.findChildInCurrentMatch(UnalignedEnds.EXCLUDE)) {
                if (!excluded) {
                    uniqueReads++;
                }

                addAllPositions(coveredMatch, intersection);
            }
            int matchCoveredCount = coveredMatch.cardinality();
            totalBases += matchCoveredCount;
            if (!excluded) {
                uniqueBases += matchCoveredCount;
            }
        }

        int readTotal = singleReads + 2 * pairedReads;
        // The first stats hold all matches and the second only the filter-included ones. The match
        // and covered-base figures come from fields that `calculate` fills, so they are zero if no
        // feature was calculated.
        return Pair.of(
                new CoverageStats(source, readTotal, totalMatches, totalBases, coveredTotal),
                new CoverageStats(source, uniqueReads, uniqueMatches, uniqueBases, uniqueCovered)
        );
    }

    public int getMatchCount() {
        return matchCount;
    }

    public int getReadCount() {
        return readCount;
    }


    public boolean hasTargetOverlaps() {
        return targetOverlaps;
    }
    public boolean hasOriginCrossing() {
        return crossesOrigin;
    }
}
