/*
 * Maps between three coordinate systems: main sequence positions, columns of a gapped global
 * alignment built from a list of scattered local alignment matches, and positions inside each
 * match's own sequence. A sorting visitor builds the shared state in order: it collects the gaps
 * main needs, turns them into sorted gap columns and two per-block index tables, fills those
 * tables while matches arrive in sorted order, then finishes coverage and wrap lengths. Queries
 * resolve match positions through a per-session cache of per-child position arrays created by
 * createSession. Serialization keeps only gaps, tables, coverage and wrap lengths, so
 * setTransientData must restore the match list and lengths before any query.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.ModulusTools;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.IllegalArgumentExceptions;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListTools;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.MatchListGlobalAlignmentPackedValue;
import com.zalvevio.data.bioinformatics.sequencecluster.MatchListGlobalAlignmentValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * GlobalAlignment backed by a list of scattered local alignment matches against a main sequence.
 */
final class MatchListGlobalAlignment implements GlobalAlignment, Replaceable, SizeEstimateable {

    /**
     * Used only in debug mode, to report alignments that need more than 10000 gap columns in main.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "MatchListGlobalAlignment");

    /**
     * The threshold for when to compress the firstMatchToConsiderOpening and lastMatchToConsiderClosing arrays.
     * (I.e. as soon as the alignment length needs more than compactThreshold bits.)
     */
    static int compactThreshold = 20;
    /**
     * Caps the number of cache rows; rows are chosen by matchIndex modulo the row count, so two
     * matches with equal remainders evict each other and the row is rebuilt on the next access.
     */
    private static final int MAX_MATCH_CACHE_SIZE = 20000;
    
    private static final long serialVersionUID = -4858781609844442705L;
    /** All matches. */
    private transient List<MutableScatteredLocalAlignment> matches;
    /** Total alignment length including gaps in main. */
    private transient int alignmentLength;
    /** Length of the main sequence. */
    private transient int mainSequenceLength;
    /** Is the main circular? */
    private transient boolean isCircular;
    /** Sorted alignment positions of the gap columns in main. */
    private int[] gaps;
    /** How far the longest match reaches past the alignment end. */
    private int wrapLengthExcludeEnds;
    /**
     * Like wrapLengthExcludeEnds, but measured with each match's unaligned suffix added to its
     * end.
     */
    private int wrapLengthIncludeEnds;
    /**
     * For each compacted alignment position (pos >>> compactFactor), the first match index that could intersect pos.
     * I.e. matches before this index will never intersect pos.
     */
    private int[] firstMatchToConsiderOpening;
    /**
     * For each compacted alignment position (pos >>> compactFactor), the last match index that could intersect pos.
     * I.e. matches after this index will never intersect pos.
     */
    private int[] lastMatchToConsiderClosing;
    /**
     * Sum of the main spans of all match children divided by the main sequence length; NaN when a
     * restored value carried no coverage.
     */
    private double averageCoverage;
    
    /**
     * Not serialized; setTransientData recomputes it from the alignment length.
     */
    private transient int compactFactor;
    /** Cache of (possible) split matches. */
    private transient MatchCacheValue[][] matchCache;
    
    /**
     * One match child laid out over alignment columns: sequencePositions starts at column
     * startPosition, with prefixLength unaligned match residues before the aligned part and
     * suffixLength after it.
     */
    private static final class MatchCacheValue {

        int startPosition;
        int prefixLength;
        int suffixLength;

        /** Match sequence position for each alignment position; ~position where the match has a gap. */
        int[] sequencePositions;

        /**
         * Identifies which match and child this entry describes; getRowFromCache compares
         * matchIndex to detect a row evicted by another match.
         */
        int matchIndex;
        int childIndex;
        /**
         * Bounds of this child's slice of the match sequence, taken from the match's child
         * separators; prefix and suffix never reach outside them.
         */
        int matchRangeStart;
        int matchRangeEnd;

        MatchCacheValue(int matchIndex,
                int childIndex,
                int matchRangeStart,
                int matchRangeEnd,
                int startPosition,
                int prefixLength,
                int suffixLength,
                int[] sequencePositions) {
            
            this.matchIndex = matchIndex;
            this.childIndex = childIndex;
            this.matchRangeStart = matchRangeStart;
            this.matchRangeEnd = matchRangeEnd;
            this.startPosition = startPosition;
            this.prefixLength = prefixLength;
            this.suffixLength = suffixLength;
            this.sequencePositions = sequencePositions;
        }

        /**
         * Example: startPosition 100 with prefixLength 5 gives 100 when ends are included and 105
         * when they are not.
         */
        int startPosition(boolean includeEnds) {
            return startPosition + (includeEnds ? 0 : prefixLength);
        }

        /**
         * Exclusive end: startPosition 100, 50 entries and suffixLength 3 give 150 with ends and
         * 147 without.
         */
        int endPosition(boolean includeEnds) {
            return startPosition + sequencePositions.length - (includeEnds ? 0 : suffixLength);
        }

        @Override
        public String toString() {
            return "MachCacheValue[" + matchIndex + ", " + childIndex + ", " + matchRangeEnd + ", " + startPosition
                    + ", " + prefixLength + ", " + suffixLength + ", " + Arrays.toString(sequencePositions) + "]";
        }
    }
    
    @Override
    public int getEstimatedSizeInBytes() {
        // Charges one object, nine references, six ints plus one int per gap column, and two
        // doubles; the lengths of the two index tables do not enter the estimate.
        return SizeEstimateable.SizeUnit.OBJECTS.toBytes(1)
            + SizeEstimateable.SizeUnit.REFERENCES.toBytes(9)
            + SizeEstimateable.SizeUnit.INTS.toBytes(6 + gaps.length)
            + SizeEstimateable.SizeUnit.DOUBLES.toBytes(2);
    }

    /**
     * Shares the match list and every built array with the new instance but gives it an empty
     * cache and its own alignToMain cursor, so sessions do not evict each other's rows. Cache size
     * is the match count, capped at MAX_MATCH_CACHE_SIZE.
     */
    GlobalAlignment createSession() {
        MatchListGlobalAlignment result = new MatchListGlobalAlignment();
        result.matches = matches;
        result.matchCache = new MatchCacheValue[Math.min(matches.size(), MAX_MATCH_CACHE_SIZE)][];
        result.mainSequenceLength = mainSequenceLength;
        result.isCircular = isCircular;
        result.gaps = gaps;
        result.wrapLengthExcludeEnds = wrapLengthExcludeEnds;
        result.wrapLengthIncludeEnds = wrapLengthIncludeEnds;
        result.alignmentLength = alignmentLength;
        result.compactFactor = compactFactor;
        result.firstMatchToConsiderOpening = firstMatchToConsiderOpening;
        result.lastMatchToConsiderClosing = lastMatchToConsiderClosing;
        result.averageCoverage = averageCoverage;

        return result;
    }

    /**
     * Leaves every field unset; callers fill them directly, as createSession and createObject do.
     */
    MatchListGlobalAlignment() {
    }

    /**
     * Copies only the persisted arrays and values plus compactFactor; matches, lengths and
     * circularity stay unset until setTransientData, and matchCache stays null, so cache-backed
     * queries need an instance made by createSession.
     */
    MatchListGlobalAlignment createObject() {
        MatchListGlobalAlignment clone = new MatchListGlobalAlignment();
        clone.gaps = gaps;
        clone.wrapLengthExcludeEnds = wrapLengthExcludeEnds;
        clone.wrapLengthIncludeEnds = wrapLengthIncludeEnds;
        clone.firstMatchToConsiderOpening = firstMatchToConsiderOpening;
        clone.lastMatchToConsiderClosing = lastMatchToConsiderClosing;
        clone.compactFactor = compactFactor;
        clone.averageCoverage = averageCoverage;
        return clone;
    }

    /**
     * Initializes a GlobalAlignment for the provided matches.
     * @param mainSequenceLength required main sequence length
     * @param isCircular is the main circular?
     * @param matches all matches
     * @param target receives the matches in sorted order
     * @param activity activity for the sorting visit
     * @throws java.lang.InterruptedException
     */
    MatchListGlobalAlignment(
            int mainSequenceLength,
            boolean isCircular,
            List<MutableScatteredLocalAlignment> matches,
            Target<ScatteredLocalAlignment> target,
            Activity activity)
            throws InterruptedException {

        // Fields must be set before the visit, since the visitor reads mainSequenceLength and
        // isCircular and writes gaps, the tables and the lengths into this instance.
        this.mainSequenceLength = mainSequenceLength;
        this.isCircular = isCircular;
        this.matches = matches;
        IoList.SortingVisitor<ScatteredLocalAlignment> sortingVisitor = createSortingVisitor(target);
        IoListTools.visitSortingVisitor(matches, sortingVisitor, activity);
    }

    MatchListGlobalAlignment(
            int mainSequenceLength,
            boolean isCircular,
            List<MutableScatteredLocalAlignment> matches,
            Target<ScatteredLocalAlignment> target,
            AtomicReference<IoList.SortingVisitor<ScatteredLocalAlignment>> sortingVisitor) {

        // The visitor is handed out instead of run, so gaps, tables and alignment length stay
        // unset until the caller drives the visit.
        this.mainSequenceLength = mainSequenceLength;
        this.isCircular = isCircular;
        this.matches = matches;
        sortingVisitor.set(createSortingVisitor(target));
    }

    /**
     * The callbacks depend on each other's results: visitMid needs every visitUnsorted call to
     * have filled the gap map, visitSorted uses the alignment length and tables visitMid creates,
     * and visitEnd completes the closing table from where the last visitSorted stopped.
     */
    private IoList.SortingVisitor<ScatteredLocalAlignment> createSortingVisitor(Target<ScatteredLocalAlignment> target) {
        // Read once, so the debug check in visitMid does not look up the mode again.
        final boolean DEBUG = ApplicationContext.DEBUGMODE;

        return new IoList.SortingVisitor<ScatteredLocalAlignment>() {

            // Total gap columns needed in main, kept equal to the sum of the map's values.
            SingleInt extraPositionCount;
            // Main pos key with extra position value, positions are sorted
            Map<Integer, Integer> extraPositions;
            SingleLong totalMainCoverage;
            // Alignment position from which firstMatchToConsiderOpening entries may still be
            // unset; it only grows, so each entry is set by the first match, in sorted order,
            // whose end reaches it.
            int fmcoNextIndexToFill = 0;
            int lmccNextIndexToFill = 0;
            // Index of the previous sorted match; MIN_VALUE before the first one, so positions
            // before any match start get a negative entry that marks an empty candidate range.
            int lmccNextValueToFill = Integer.MIN_VALUE;
            // Largest match end seen, without and with the unaligned suffix, from which visitEnd
            // derives the two wrap lengths.
            int maxMatchExcludeEnd = 0;
            int maxMatchIncludeEnd = 0;

            public void visitStart() {
                extraPositionCount = new SingleInt(0);
                // A TreeMap iterates keys in ascending order, which visitMid relies on to emit gap
                // columns already sorted.
                extraPositions = new TreeMap<Integer, Integer>();
                totalMainCoverage = new SingleLong(0);
            }

            @Override
            public void visitUnsorted(ScatteredLocalAlignment match) {
                findExtraPositionsInMain(mainSequenceLength, isCircular, match, extraPositions, extraPositionCount);
            }

            // Turns main positions with gap counts into alignment columns by shifting each main
            // position by the gaps emitted before it. Example: {3:2, 7:1} gives columns 3 and 4,
            // then 7 + 2 = 9, so gaps is [3, 4, 9] and main residue 3 lands in column 5.
            public void visitMid() {
                if (DEBUG && 10000 < extraPositionCount.n) {
                    LOGGER.debug("Gaps in main: " + extraPositionCount.n);
                }
                gaps = new int[extraPositionCount.n];
                int p = 0;
                for (Map.Entry<Integer, Integer> entry : extraPositions.entrySet()) {
                    int mainPos = entry.getKey();
                    int gapsBefore = p;
                    for (int n = entry.getValue(), j = 0; j < n; ++j) {
                        gaps[p++] = gapsBefore + mainPos + j;
                    }
                }
                alignmentLength = extraPositionCount.n + mainSequenceLength;
                compactFactor = compactFactor(alignmentLength);
                // The map is no longer needed once gaps holds the columns.
                extraPositions = null;

                // Sentinels mark entries no match has reached; both tables cover positions 0
                // through alignmentLength inclusive.
                firstMatchToConsiderOpening = ArrayTools.createFilled(compactedLength(compactFactor,alignmentLength), Integer.MAX_VALUE);
                lastMatchToConsiderClosing = ArrayTools.createFilled(compactedLength(compactFactor,alignmentLength), Integer.MIN_VALUE);
            }

            @Override
            public void visitSorted(int i, ScatteredLocalAlignment match) {
                int matchSequenceLength = match.getBasicSequence().getLength();
                int matchStartPosLocal = match.getMatchStartPosition();
                int matchEndPosLocal = match.getMatchEndPosition();
                int matchStartPosGlobal = getMatchStartPosGlobal(match);
                int matchEndPosGlobal = getMatchEndPosGlobal(match);
                // Unaligned match residues before the aligned start, cut so they never reach below
                // column 0. Example: global start 10 and local start 4 give a prefix of 4.
                int prefixLength = Math.min(matchStartPosGlobal, matchStartPosLocal);
                int infixLength = matchEndPosGlobal - matchStartPosGlobal;
                int suffixLength;
                // A circular main lets the suffix run past the alignment end and wrap; a linear
                // one cuts it at the last column.
                if (isCircular) {
                    suffixLength = matchSequenceLength - matchEndPosLocal;
                } else {
                    suffixLength = Math.min(alignmentLength - matchEndPosGlobal, matchSequenceLength - matchEndPosLocal);
                }

                int matchEnd = matchStartPosGlobal + infixLength + suffixLength;
                if (maxMatchIncludeEnd < matchEnd) {
                    maxMatchIncludeEnd = matchEnd;
                }
                if (maxMatchExcludeEnd < matchStartPosGlobal + infixLength) {
                    maxMatchExcludeEnd = matchStartPosGlobal + infixLength;
                }
                // Wrapped matches can end past the table, whose last entry is at alignmentLength,
                // so the fill stops there.
                matchEnd = Math.min(alignmentLength + 1, matchEnd);
                int compactStep = 1 << compactFactor;
                // Walks blocks from the current fill point up to this match's end and sets only
                // those still unset, so a block already claimed by an earlier match keeps the
                // earlier index.
                int j = fmcoNextIndexToFill >>> compactFactor;
                for (int k = j << compactFactor; k < matchEnd; k += compactStep) {
                    if (firstMatchToConsiderOpening[j] == Integer.MAX_VALUE) {
                        firstMatchToConsiderOpening[j] = i;
                    }
                    ++j;
                }
                if (fmcoNextIndexToFill < matchEnd) {
                    fmcoNextIndexToFill = matchEnd;
                }

                // The closing table works from the start including the prefix, clamped to the last
                // column so the loop stays inside the table.
                matchStartPosGlobal -= prefixLength;
                matchStartPosGlobal = Math.min(alignmentLength - 1, matchStartPosGlobal);
                // Blocks from the previous fill point through this match's extended start get the
                // previous match's index, and the next match continues from just past this start
                // with index i; this bounds the candidates only when later sorted matches do not
                // start earlier.
                j = lmccNextIndexToFill >>> compactFactor;
                for (int k = j << compactFactor; k <= matchStartPosGlobal; k += compactStep) {
                    lastMatchToConsiderClosing[j] = lmccNextValueToFill;
                    ++j;
                }
                lmccNextIndexToFill = matchStartPosGlobal + 1;
                lmccNextValueToFill = i;
                // Coverage counts every child's span on main, so overlapping children are counted
                // more than once.
                for (int n = match.getChildLocalAlignmentCount(), childPos = 0; childPos < n; ++childPos) {
                    BasicLocalAlignment child = match.getChildLocalAlignment(childPos);
                    int mainEnd = child.getMainEndPosition();
                    totalMainCoverage.n += (long) (mainEnd - child.getMainStartPosition());
                }
                // Matches reach the target in the order the visitor receives them.
                target.put(match);
            }

            public void visitEnd() {
                // A main length of zero yields NaN or infinity here, as this is floating-point
                // division.
                averageCoverage = (double) totalMainCoverage.n / mainSequenceLength;
                int compactStep = 1 << compactFactor;
                // Blocks after the last match's start through the final position all get the last
                // match's index.
                int j = lmccNextIndexToFill >>> compactFactor;
                for (int k = j << compactFactor; k <= alignmentLength; k += compactStep) {
                    lastMatchToConsiderClosing[j] = lmccNextValueToFill;
                    ++j;
                }
                // How far the furthest match end passes the alignment end; zero when no match
                // passes it.
                wrapLengthExcludeEnds = Math.max(0, maxMatchExcludeEnd - alignmentLength);
                wrapLengthIncludeEnds = Math.max(0, maxMatchIncludeEnd - alignmentLength);
            }
        };
    }

    /**
     * Must run after deserialization or createObject before any query; the alignment length is
     * rebuilt as gap count plus main length, and compactFactor from that.
     */
    void setTransientData(int mainSequenceLength, boolean isCircular, List<MutableScatteredLocalAlignment> matches) {
        this.mainSequenceLength = mainSequenceLength;
        this.isCircular = isCircular;
        this.alignmentLength = gaps.length + mainSequenceLength;
        this.matches = matches;
        compactFactor = compactFactor(alignmentLength);
    }

    @Override
    public int getAlignmentPositionMain(boolean includeEnds, int mainPos, boolean isFirst) {
        // includeEnds does not affect main positions, so it is dropped.
        return getAlignmentPositionMain(mainPos, isFirst);
    }

    // Possibly cached as we often get values for the same main position in finding matches.
    private transient int lastAlignPos = Integer.MIN_VALUE;
    /**
     * Cursor from the last alignToMain call in binarySearch form: a gap index when that column was
     * a gap, else the complement of the insertion point.
     */
    private transient int lastInsertionIndex;

    /**
     * Returns the main position for a column, or the complement of the main position that follows
     * when the column is a gap. Consecutive calls step the cursor in constant time; any other jump
     * falls back to a binary search. Example with gaps [3, 4, 9]: column 4 is gap index 1 and
     * gives ~3, column 6 has insertion point 2 and gives 4.
     */
    private int alignToMain(int alignPos) {
        if (gaps.length == 0) {
            return alignPos;
        }
        if (alignPos != lastAlignPos) {
            if (alignPos == lastAlignPos+1) {
                // Leaving a non-gap column: the next column is a gap only if it equals the next
                // gap in order.
                if (lastInsertionIndex < 0) { // Not in gap
                    if (~lastInsertionIndex < gaps.length && alignPos == gaps[~lastInsertionIndex]) {
                        lastInsertionIndex = ~lastInsertionIndex;
                    }
                } else { // in gap
                    // Inside a run of gaps the next column is the next gap only if they are
                    // consecutive; otherwise the cursor becomes that gap's insertion point.
                    ++lastInsertionIndex;
                    if (lastInsertionIndex == gaps.length || alignPos < gaps[lastInsertionIndex]) {
                        lastInsertionIndex = ~lastInsertionIndex;
                    }
                }
            } else {
                lastInsertionIndex = Arrays.binarySearch(gaps, alignPos);
            }
        }
        lastAlignPos = alignPos;
        return (0 <= lastInsertionIndex) ? ~(alignPos - lastInsertionIndex) : alignPos - ~lastInsertionIndex;
    }

    /**
     * On a circular main, positions past the main length lie on a second lap and map past
     * alignmentLength. Position equal to the main length stays on the first lap and maps to
     * alignmentLength itself.
     */
    private int getAlignmentPositionMain(int mainPos, boolean isFirst) {
        if (isCircular && mainSequenceLength < mainPos) {
            return alignmentLength + mainToAlign(mainPos - mainSequenceLength, isFirst);
        }
        return mainToAlign(mainPos, isFirst);
    }

    /**
     * gaps[i] - i is the main position gap i sits in front of; it never decreases and repeats
     * within a run of gaps, so a binary search over it finds how many gaps precede mainPos.
     */
    private int mainToAlign(int mainPos, boolean isFirst) {
        int low = 0;
        int high = gaps.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            int midValue = gaps[mid] - mid;

            if (midValue == mainPos) {
                low = mid;
                break;
            } else if (mainPos < midValue) {
                high = mid;
            } else if (midValue < mainPos) {
                low = mid + 1;
            }
        }

        // No gap sits in front of mainPos, and low counts the gaps before it. Example with gaps
        // [3, 4, 9]: main 5 meets two earlier gaps and maps to column 7.
        if (low == high) {
            return mainPos + low;
        }

        // mainPos is a quasi gap position.
        if (isFirst) {
            do {
                ++low;
            } while (low < gaps.length && gaps[low] - low == mainPos);
        } else {
            while (0 < low && gaps[low - 1] - (low - 1) == mainPos) {
                --low;
            }
        }
        return mainPos + low;
    }

    /**
     * Find needed gaps in main sequence.
     * @param mainLength length of the main sequence
     * @param isCircular is the main sequence circular?
     * @param match to find extra alignment positions in main sequence for
     * @param extraPositions filled out with main positions mapped to the number of extra gaps needed there;
     *        extra positions are only added as needed
     * @param extraPositionCount total number of gaps upon return, sum of "extraPositions" map values
     */
    private static void findExtraPositionsInMain(
            int mainLength,
            boolean isCircular,
            ScatteredLocalAlignment match,
            Map<Integer, Integer> extraPositions,
            SingleInt extraPositionCount) {

        // Each child is examined alone, so children of one match share gap columns at the same
        // main position.
        for (int n = match.getChildLocalAlignmentCount(), i = 0; i < n; ++i) {
            findExtraPositionsInMain(mainLength, isCircular, match.getChildLocalAlignment(i), extraPositions, extraPositionCount);
        }
    }

    private static void findExtraPositionsInMain(
            int mainLength,
            boolean isCircular,
            BasicLocalAlignment match,
            Map<Integer, Integer> extraPositions,
            SingleInt extraPositionCount) {

        // Equal counts mean the child has no gaps in main, so it needs no extra columns.
        if (match.getMainResidueCount() == match.getMatchLength()) {
            return;
        }
        int mainPos = match.getMainStartPosition();
        if (isCircular && mainLength < mainPos) {
            mainPos -= mainLength;
        }

        // Positive values are runs of main residues that advance mainPos; negative values are the
        // number of gaps needed in main at the current position.
        IntegerIterator it = match.getMainAlternatingResidueGapCountIterator();
        while (it.hasNext()) {
            int next = it.next();
            if (next < 0) { // Gap in main relative to match
                int gaps = -next;
                Integer gapsElsewhereInteger = extraPositions.get(mainPos);
                int gapsElsewhere = gapsElsewhereInteger == null ? 0 : gapsElsewhereInteger;
                // Counts are merged by maximum, not summed, so matches share gap columns. Example:
                // one match needs 2 gaps at position 10 and another 3; the map ends at 3 and the
                // total grows by 2, then by 1.
                if (gapsElsewhere < gaps) { // found more extra needed gaps here than elsewhere
                    extraPositionCount.n += gaps - gapsElsewhere;
                    extraPositions.put(mainPos, gaps);
                }
            } else {
                mainPos += next;
                // A circular main wraps positions past its length back to the start, keeping map
                // keys on one lap.
                if (isCircular && mainLength < mainPos) {
                    mainPos -= mainLength;
                }
            }
        }
    }

    private MatchCacheValue getFromCache(int matchIndex, int childIndex) {
        return getRowFromCache(matchIndex)[childIndex];
    }

    /**
     * Rows live in a direct-mapped table; a missing row, or one built for a different match with
     * the same remainder, is rebuilt and replaces the slot.
     */
    private MatchCacheValue[] getRowFromCache(int matchIndex) {
        int cacheIndex = matchIndex % matchCache.length;
        MatchCacheValue[] row = matchCache[cacheIndex];
        if (row == null || row[0].matchIndex != matchIndex) {
            row = createCacheRow(matchIndex);
            matchCache[cacheIndex] = row;
        }
        return row;
    }

    private MatchCacheValue[] createCacheRow(int matchIndex) {
        ScatteredLocalAlignment mainMatch = matches.get(matchIndex);
        int childCount = mainMatch.getChildLocalAlignmentCount();
        // One cache entry per child, built in child order.
        MatchCacheValue[] row = new MatchCacheValue[mainMatch.getChildLocalAlignmentCount()];
        for (int childIndex = 0; childIndex < childCount; ++childIndex) {
            BasicLocalAlignment childMatch = mainMatch.getChildLocalAlignment(childIndex);
            int matchRangeStart = mainMatch.getChildLocalAlignmentSeparator(childIndex);
            int matchRangeEnd = mainMatch.getChildLocalAlignmentSeparator(childIndex + 1);
            int matchStartPosLocal = childMatch.getMatchStartPosition();
            int matchEndPosLocal = childMatch.getMatchEndPosition();
            int matchStartPosGlobal = getMatchStartPosGlobal(childMatch);
            int matchEndPosGlobal = getMatchEndPosGlobal(childMatch);

            // The prefix is cut both by the columns before the global start and by the child's own
            // range start, so it never takes residues of the previous child.
            int prefixLength = Math.min(matchStartPosGlobal, matchStartPosLocal - matchRangeStart);
            int infixLength = matchEndPosGlobal - matchStartPosGlobal;
            int suffixLength;
            if (isCircular) {
                suffixLength = matchRangeEnd - matchEndPosLocal;
            } else {
                suffixLength = Math.min(alignmentLength - matchEndPosGlobal, matchRangeEnd - matchEndPosLocal);
            }
            // Negative lengths mean the child's local and global positions disagree; building its
            // array would fail or misplace entries.
            if (prefixLength < 0) {
                throw new AssertionError("Negative prefix length for " + mainMatch);
            } else if (suffixLength < 0) {
                throw new AssertionError("Negative suffix length for " + mainMatch);
            } else if (infixLength < 0) {
                throw new AssertionError("Negative infix length for " + mainMatch);
            }
            // First column of the child including its prefix. Example: global start 10, local
            // start 4 and range start 0 give prefix 4 and start 6, holding match positions 0 to 3
            // in columns 6 to 9.
            int start = matchStartPosGlobal - prefixLength;
            int[] sequencePositions =  new int[prefixLength + infixLength + suffixLength];

            // Fill prefix
            for (int j = 0; j < prefixLength; ++j) {
                sequencePositions[j] = matchStartPosLocal - prefixLength + j;
            }
            // Fill infix
            fillInfix(childMatch, sequencePositions, start, prefixLength, suffixLength);

            // Fill suffix
            for (int j = 0; j < suffixLength; ++j) {
                // The suffix continues the match positions from the aligned end, one per column.
                sequencePositions[prefixLength + infixLength + j] = matchEndPosLocal + j;
            }
            row[childIndex] = new MatchCacheValue(matchIndex, childIndex, matchRangeStart, matchRangeEnd, start, prefixLength, suffixLength, sequencePositions);
        }
        return row;
    }

    private int getMatchStartPosGlobal(BasicLocalAlignment match) {
        // Global column of the child's aligned start, as computed against this alignment.
        return BasicLocalAlignmentTools.getGlobalStartPosition(this, match);
    }

    private int getMatchEndPosGlobal(BasicLocalAlignment match) {
        return BasicLocalAlignmentTools.getGlobalEndPosition(this, match);
    }

    /**
     * A scattered match starts at the smallest child start and ends at the largest child end; at
     * least one child is required.
     */
    private int getMatchStartPosGlobal(ScatteredLocalAlignment match) {
        int matchStartPosGlobal = getMatchStartPosGlobal(match.getChildLocalAlignment(0));
        for (int i = 1; i < match.getChildLocalAlignmentCount(); i++) {
            int currentMatchStartPosGlobal = getMatchStartPosGlobal(match.getChildLocalAlignment(i));
            if (currentMatchStartPosGlobal < matchStartPosGlobal) {
                matchStartPosGlobal = currentMatchStartPosGlobal;
            }
        }
        return matchStartPosGlobal;
    }

    private int getMatchEndPosGlobal(ScatteredLocalAlignment match) {
        int matchEndPosGlobal = getMatchEndPosGlobal(match.getChildLocalAlignment(0));
        for (int i = 1; i < match.getChildLocalAlignmentCount(); i++) {
            int currentMatchEndPosGlobal = getMatchEndPosGlobal(match.getChildLocalAlignment(i));
            if (currentMatchEndPosGlobal > matchEndPosGlobal) {
                matchEndPosGlobal = currentMatchEndPosGlobal;
            }
        }
        return matchEndPosGlobal;
    }

    /**
     * Fills the infix entries of a child array: a match residue gets its match position and a gap
     * in match gets the complement of the next match position. Columns that are not gap columns of
     * main each consume one local alignment position. At a gap column the child consumes a
     * position only if it is a gap in main there; if its current position is a main residue, the
     * column belongs to another match's insertion and gets a gap.
     */
    private void fillInfix(
            BasicLocalAlignment match,
            int[] alignToMatch,
            int start,
            int prefixLength,
            int suffixLength) {

        final int matchLength = match.getMatchLength();
        boolean[] mainRes = match.getMainResidues(0, matchLength);
        boolean[] matchRes = match.getMatchResidues(0, matchLength);
        int mainPos = match.getMainStartPosition();
        if (isCircular && mainSequenceLength < mainPos) {
            mainPos -= mainSequenceLength;
        }
        // Adjust nextGapIndex and localAlignPos for local alignments not starting with a residue pair or starting after an alignment position
        // with a gap in match.
        int nextGapIndex;
        int localAlignPos;
        if (!mainRes[0]) {
            int skipAlignmentPositions = match.getMatchStartOffset() - 1;
            int alignPosForMainPos = getAlignmentPositionMain(mainPos - 1, true) + 1;
            nextGapIndex = Arrays.binarySearch(gaps, alignPosForMainPos) + skipAlignmentPositions;
            localAlignPos = skipAlignmentPositions;
        } else {
            // The child's first column is main's residue column, which is no gap, so the insertion
            // point names the first gap column after it.
            int alignPosForMainPos = getAlignmentPositionMain(mainPos, true);
            nextGapIndex = ~Arrays.binarySearch(gaps, alignPosForMainPos);
            localAlignPos = 0;
        }

        int matchPos = match.getMatchStartPosition();

        for (int k = prefixLength; k < alignToMatch.length - suffixLength; ++k) {
            int alignmentColumn = k + start;
            // Columns of a circular wrap map back to the start; at the exact wrap column the gap
            // scan restarts at the first gap.
            if (alignmentLength <= alignmentColumn) {
                if (alignmentLength == alignmentColumn) { // wrapped to the alignment start
                    nextGapIndex = 0;
                }
                alignmentColumn -= alignmentLength;
            }
            // A column with no gap in main always takes the child's next local position, whether
            // match residue or match gap.
            if (nextGapIndex == gaps.length || alignmentColumn != gaps[nextGapIndex]) { // No gap in this position
                if (matchRes[localAlignPos]) {
                    alignToMatch[k] = matchPos++;
                } else {
                    alignToMatch[k] = ~matchPos;
                }
                ++localAlignPos;
            } else {
                // The child has a main residue here, so this column is another match's insertion;
                // the child shows a gap and keeps its local position.
                if (mainRes[localAlignPos]) {
                    alignToMatch[k] = ~matchPos;
                } else if (matchRes[localAlignPos]) {
                    alignToMatch[k] = matchPos++;
                    ++localAlignPos;
                } else {
                    alignToMatch[k] = ~matchPos;
                    ++localAlignPos;
                }
                ++nextGapIndex;
            }
        }
    }

    @Override
    public int getLength(boolean includeEnds) {
        // includeEnds does not change the length.
        return alignmentLength;
    }

    @Override
    public int getWrapLength(boolean includeEnds) {
        return includeEnds ? wrapLengthIncludeEnds : wrapLengthExcludeEnds;
    }

    @Override
    public int[] getGaps() {
        return gaps;
    }

    @Override
    public int getMainStart(boolean includeEnds) {
        // Main starts at column 0 and ends at alignmentLength.
        return 0;
    }

    @Override
    public int getMainEnd(boolean includeEnds) {
        return alignmentLength;
    }

    @Override
    public int getMainPosition(boolean includeEnds, int alignPos) {
        // Circular columns past the end map onto the second lap: a residue becomes main length
        // plus its position, and a gap's complement is shifted the same way.
        if (isCircular) {
            if (alignmentLength <= alignPos) {
                int result = alignToMain(alignPos - alignmentLength);
                if (0 <= result) {
                    return mainSequenceLength + result;
                } else {
                    return ~(mainSequenceLength + ~result);
                }
            }
        } else {
            if (alignmentLength <= alignPos) {
                // On a linear main, columns past the end report a gap before the position after
                // the last column's residue. Example: last residue 99 gives -101, which is ~100.
                int result = alignToMain(alignmentLength - 1);
                if (0 <= result) {
                    result = -result - 2;
                }
                return result;
            }
        }
        return alignToMain(alignPos);
    }

    @Override
    public int getMatchChildCount(int index) {
        // Loads the match's cache row, evicting any row it collides with.
        return getRowFromCache(index).length;
    }

    /**
     * Smallest space between consecutive children; MAX_VALUE for a single child and negative when
     * children overlap.
     */
    public int getMinimumChildDistance(boolean includeEnds, int index) {
        MatchCacheValue[] row = getRowFromCache(index);
        int min = Integer.MAX_VALUE;
        for (int i = 1; i < row.length; i++) {
            MatchCacheValue prev = row[i-1];
            MatchCacheValue next = row[i];
            int nextStart = next.startPosition(includeEnds);
            int prevEnd = prev.endPosition(includeEnds);
            min = Math.min(min, nextStart - prevEnd);
        }
        return min;
    }

    /**
     * Picks the child whose range from its start to the next child's start holds alignmentPos;
     * positions before the first child go to the first, and those at or after the last child's
     * start to the last. Returns null when any two children overlap, since a position could then
     * belong to more than one.
     */
    private MatchCacheValue getUniqueMatchCacheValueFor(boolean includeEnds, int index, int alignmentPos) {
        MatchCacheValue[] row = getRowFromCache(index);
        if (row.length == 1) {
            return row[0];
        }
        MatchCacheValue result = null;
        if (alignmentPos < row[0].startPosition(includeEnds)) {
            result = row[0];
        }
        for (int i = 1; i < row.length; i++) {
            MatchCacheValue prev = row[i-1];
            MatchCacheValue next = row[i];
            int nextStart = next.startPosition(includeEnds);
            int prevEnd = prev.endPosition(includeEnds);
            if (nextStart < prevEnd) {
                return null;
            }
            if (prev.startPosition(includeEnds) <= alignmentPos && alignmentPos < next.startPosition(includeEnds)) {
                result = prev;
            }
        }
        if (row[row.length-1].startPosition(includeEnds) <= alignmentPos) {
            result = row[row.length-1];
        }
        return result;
    }

    @Override
    public int getMatchStart(boolean includeEnds, int index) {
        MatchCacheValue[] row = getRowFromCache(index);
        if (row.length == 1) {
            return row[0].startPosition(includeEnds);
        }
        // With several children the match starts at the earliest child start, which need not be
        // the first child's.
        int minStart = Integer.MAX_VALUE;

        for (int i = 0; i < row.length; i++) {
            minStart = Math.min(minStart, row[i].startPosition(includeEnds));
        }
        return minStart;
    }
    
    /**
     * Computes the start straight from the match without touching the cache, so scanning
     * candidates does not evict cached rows; it repeats the prefix rules of createCacheRow.
     */
    private int getMatchStartAvoidCache(boolean includeEnds, int index) {
        ScatteredLocalAlignment match = matches.get(index);
        int childCount = match.getChildLocalAlignmentCount();
        if (childCount == 1) {
            return getStartPosition(match, includeEnds, 0);
        }
        int minStart = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            minStart = Math.min(minStart, getStartPosition(match, includeEnds, i));
        }
        return minStart;
    }
    
    private int getStartPosition(ScatteredLocalAlignment match, boolean includeEnds, int childIndex) {
        BasicLocalAlignment child = match.getChildLocalAlignment(childIndex);
        int matchRangeStart = match.getChildLocalAlignmentSeparator(childIndex);
        int matchStartPosLocal = child.getMatchStartPosition();
        int matchStartPosGlobal = getMatchStartPosGlobal(child);
        int prefixLength = Math.min(matchStartPosGlobal, matchStartPosLocal - matchRangeStart);
        if (includeEnds) {
            return matchStartPosGlobal - prefixLength;
        }
        return matchStartPosGlobal;
    }

    @Override
    public int getMatchStart(boolean includeEnds, int index, int childIndex) {
        return getFromCache(index, childIndex).startPosition(includeEnds);
    }
    
    @Override
    public int getMatchEnd(boolean includeEnds, int index) {
        MatchCacheValue[] row = getRowFromCache(index);
        if (row.length == 1) {
            return row[0].endPosition(includeEnds);
        }
        // With several children the match ends at the latest child end.
        int maxEnd = Integer.MIN_VALUE;
        for (int i = 0; i < row.length; i++) {
            maxEnd = Math.max(maxEnd, row[i].endPosition(includeEnds));
        }
        return maxEnd;
    }
    
    /**
     * Like getMatchStartAvoidCache, computes the end without the cache and repeats the suffix
     * rules of createCacheRow.
     */
    private int getMatchEndAvoidCache(boolean includeEnds, int index) {
        ScatteredLocalAlignment match = matches.get(index);
        int childCount = match.getChildLocalAlignmentCount();
        if (childCount == 1) {
            return getEndPosition(match, includeEnds, 0);
        }
        int maxEnd = Integer.MIN_VALUE;
        for (int i = 0; i < childCount; i++) {
            maxEnd = Math.max(maxEnd, getEndPosition(match, includeEnds, i));
        }
        return maxEnd;
    }

    private int getEndPosition(ScatteredLocalAlignment match, boolean includeEnds, int childIndex) {
        BasicLocalAlignment child = match.getChildLocalAlignment(childIndex);
        int matchRangeEnd = match.getChildLocalAlignmentSeparator(childIndex + 1);
        int matchEndPosLocal = child.getMatchEndPosition();
        int matchStartPosGlobal = getMatchStartPosGlobal(child);
        int matchEndPosGlobal = getMatchEndPosGlobal(child);
        int infixLength = matchEndPosGlobal - matchStartPosGlobal;
        int suffixLength;
        if (isCircular) {
            suffixLength = matchRangeEnd - matchEndPosLocal;
        } else {
            suffixLength = Math.min(alignmentLength - matchEndPosGlobal, matchRangeEnd - matchEndPosLocal);
        }
        if (includeEnds) {
            return matchStartPosGlobal + infixLength + suffixLength;
        }
        return matchStartPosGlobal + infixLength;
    }

    @Override
    public boolean isMatchWrapped(boolean includeEnds, int index) {
        // Only a circular main can wrap; a match wraps when its end passes the alignment length.
        return isCircular && alignmentLength < getMatchEnd(includeEnds, index);
    }

    public boolean isMatchWrapped(boolean includeEnds, int index, int child) {
        return isCircular && alignmentLength < getMatchEnd(includeEnds, index, child);
    }
    
    @Override
    public int getMatchEnd(boolean includeEnds, int index, int childIndex) {
        return getFromCache(index, childIndex).endPosition(includeEnds);
    }

    @Override
    public int getMatchPosition(boolean includeEnds, int index, int alignmentPos) {
        // The child is chosen from the alignment position; overlapping children leave no unique
        // choice and raise an exception.
        MatchCacheValue mcv = getUniqueMatchCacheValueFor(includeEnds, index, alignmentPos);
        if (mcv == null) {
            throw new IllegalStateException(
                    "Sequence position is not unique due to out-of-main-order match children"
                            + " for match=" + index + ", alignpos=" + alignmentPos);
        }
        return alignToMatch(includeEnds, mcv, alignmentPos);
    }

    @Override
    public int getMatchPosition(boolean includeEnds, int index, int child, int alignPos) {
        MatchCacheValue mcv = getFromCache(index, child);
        return alignToMatch(includeEnds, mcv, alignPos);
    }
    
    @Override
    public int[] getMatchPositions(boolean includeEnds, int index, int child) {
        MatchCacheValue mcv = getFromCache(index, child);
        // Without ends the copy skips the prefix and suffix entries.
        int[] result = new int[mcv.sequencePositions.length - (includeEnds ? 0 : (mcv.prefixLength + mcv.suffixLength))];
        System.arraycopy(mcv.sequencePositions, includeEnds ? 0 : mcv.prefixLength, result, 0, result.length);
        return result;
    }
    
    /**
     * Builds one array over the whole match span by copying each child's entries at its offset
     * from the match start. Columns between two children are filled with the complement of the
     * next child's first entry. A child starting before the previous one ends leaves the mapping
     * undefined and throws.
     */
    public int[] getMatchPositions(boolean includeEnds, int index) {
        MatchCacheValue[] row = getRowFromCache(index);
        int matchStart = getMatchStart(includeEnds, index);
        int[] result = new int[getMatchEnd(includeEnds, index) - matchStart];
        int prev = 0;
        for (int i = 0; i < row.length; i++) {
            int start = row[i].startPosition(includeEnds) - matchStart;
            int end = row[i].endPosition(includeEnds) - matchStart;
            System.arraycopy(row[i].sequencePositions, includeEnds ? 0 : row[i].prefixLength, result, start, end - start);
            
            if (prev < start) {
                Arrays.fill(result, prev, start, ~result[start]);
            } else if (start < prev) {
                throw new IllegalStateException("Alignment position to sequence position mapping is undefined for match "
                        + index + " due to out-of-main-order match children");
            }
            prev = end;
        }
        return result;
    }
    
    /**
     * Inside the child the cached entry is returned. Before the start a residue p becomes ~p, a
     * gap before p; after the end a last residue p becomes ~(p + 1), e.g. 41 gives -43. Gap
     * entries at the edge are returned as they are.
     */
    private int alignToMatch(boolean includeEnds, MatchCacheValue mcv, int alignPos) {
        int start = mcv.startPosition(includeEnds);
        if (alignPos < start) {
            int pos = mcv.sequencePositions[start - mcv.startPosition];
            if (pos < 0) {
                return pos;
            }
            return -pos - 1;
        }
        int end = mcv.endPosition(includeEnds);
        if (end <= alignPos) {
            int pos = mcv.sequencePositions[end - 1 - mcv.startPosition];
            if (pos < 0) {
                return pos;
            }
            return -pos - 2;
        }
        return mcv.sequencePositions[alignPos - mcv.startPosition];
    }

    /**
     * isFirst searches children from the last, choosing the last whose range starts at or before
     * sequencePosition; otherwise it searches from the first, choosing the first whose range ends
     * at or after it. Without ends, a position in a neighbour's excluded prefix or suffix snaps to
     * the range boundary. A position no child covers throws.
     */
    public int getAlignmentPositionMatch(boolean includeEnds, int matchIndex, int sequencePosition, boolean isFirst) {
        MatchCacheValue[] row = getRowFromCache(matchIndex);
        if (isFirst) {
            for (int i = row.length - 1; 0 <= i; --i) {
                MatchCacheValue mcv = row[i];
                if (mcv.matchRangeStart <= sequencePosition) {
                    return matchToAlign(includeEnds, mcv, sequencePosition, isFirst);
                }
                if (!includeEnds && 0 < i && mcv.matchRangeStart - row[i - 1].suffixLength <= sequencePosition) {
                    return matchToAlign(includeEnds, mcv, mcv.matchRangeStart, isFirst);
                }
            }
        } else {
            for (int i = 0; i < row.length; ++i) {
                MatchCacheValue mcv = row[i];
                if (sequencePosition <= mcv.matchRangeEnd) {
                    return matchToAlign(includeEnds, mcv, sequencePosition, isFirst);
                }
                if (!includeEnds && i < row.length - 1 && sequencePosition <= mcv.matchRangeEnd + row[i + 1].prefixLength) {
                    return matchToAlign(includeEnds, mcv, mcv.matchRangeEnd, isFirst);
                }
            }
        }
        throw new IndexOutOfBoundsException("sequencePosition: " + sequencePosition + " is out of bounds");
    }

    /**
     * Find first or last alignment position for given match child and match sequencePosition.
     * @param mcv cached match child
     * @param sequencePosition we search for an alignment position for this sequence position
     * @param isFirst true to return the first (of more positions having the same alignment sequence position) or last
     * @return first or last alignment position for given match sequence position
     */
    private int matchToAlign(boolean includeEnds, MatchCacheValue mcv, int sequencePosition, boolean isFirst) {
        // The target is 4s-1 with isFirst and 4s-3 otherwise, while getSequencePosition keys are
        // even: 4p for residue p and 4p-2 for a gap before p. An odd target never equals a key, so
        // the search finds the first column whose key exceeds it. Example s = 5: isFirst finds
        // residue 5 (key 20 over 19); otherwise the first column after residue 4 (key 18 or 20
        // over 17).
        long pos = sequencePosition;
        pos <<= 2;
        if (isFirst) {
            pos -= 1;
        } else {
            pos -= 3;
        }
        // Without isFirst the search starts at column 0; columns before the child return clamped
        // keys from alignToMatch.
        int minPos = isFirst ? mcv.startPosition(includeEnds) : 0;
        if (pos < getSequencePosition(includeEnds, mcv, minPos)) {
            return minPos;
        }
        int endPos = mcv.endPosition(includeEnds);
        int maxPos = (isFirst ? ModulusTools.roundUpToNearestMultipleOf(alignmentLength, endPos) : endPos) - 1;
        if (getSequencePosition(includeEnds, mcv, maxPos) < pos) {
            return maxPos + 1;
        }
        // Keeps key(minPos) below pos and key(maxPos) above it, halving until the two columns
        // meet.
        while (maxPos - minPos != 1) {
            int newPos = (minPos + maxPos) >>> 1;
            if (pos < getSequencePosition(includeEnds, mcv, newPos)) {
                maxPos = newPos;
            } else {
                minPos = newPos;
            }
        }
        return maxPos;
    }

    private long getSequencePosition(boolean includeEnds, MatchCacheValue mcv, int alignmentPosition) {
        // Long arithmetic keeps the shift by 2 from overflowing. A gap code ~p becomes -4p-4, and
        // adding 6 then negating gives 4p-2, placing every gap between residues p-1 and p.
        long index = (long) alignToMatch(includeEnds, mcv, alignmentPosition) << 2;
        if (index < 0) {
            index = -(index + 6);
        }
        return index;
    }

    @Override
    public DoubleInt getIntersectingMatches(boolean includeEnds, int alignStartPos, int alignEndPos) {
        // The end may equal alignmentLength, the last entry of each table.
        IllegalArgumentExceptions.checkIsRange(alignStartPos, alignEndPos);
        IndexOutOfBoundsExceptions.checkIndexInclusive(alignEndPos, 0, alignmentLength);
        // Tables give a coarse inclusive candidate range per block; a negative or sentinel entry
        // leaves low above high, meaning no candidates.
        int low = firstMatchToConsiderOpening[alignStartPos >>> compactFactor];
        int high = lastMatchToConsiderClosing[alignEndPos >>> compactFactor];

        if (0 <= low && 0 <= high) {
            // Narrow the candidate range to matches that actually intersect
            while (low <= high && getMatchEndAvoidCache(includeEnds, low) <= alignStartPos) {
                ++low;
            }
            while (low <= high && alignEndPos <= getMatchStartAvoidCache(includeEnds, high)) {
                --high;
            }
        }
        return new DoubleInt(low, high);
    }

    @Override
    public DoubleInt getWrappedMatches(boolean includeEnds) {
        // The table entries at alignmentLength list matches that may reach past the alignment end.
        int low = firstMatchToConsiderOpening[alignmentLength >>> compactFactor];
        int high = lastMatchToConsiderClosing[alignmentLength >>> compactFactor];
        if (0 <= low && 0 <= high) {
            // Skip matches that end before the alignment end
            while (low <= high && getMatchEndAvoidCache(includeEnds, low) <= alignmentLength) {
                ++low;
            }
        }
        return new DoubleInt(low, high);
    }

    @Override
    public boolean isCircular() {
        return isCircular;
    }

    @Override
    public boolean isIntersecting(boolean includeEnds, int index, int alignmentStartPos, int alignmentEndPos) {
        return alignmentStartPos < getMatchEnd(includeEnds, index) && getMatchStart(includeEnds, index) < alignmentEndPos;
    }

    @Override
    public int findIntersectingChild(boolean includeEnds, int index, int alignmentStartPos, int alignmentEndPos,
            int childOffset) {
        // Scans children from childOffset and returns the first whose half-open span meets the
        // range, or -1.
        for (int n = getMatchChildCount(index), i = childOffset; i < n; ++i) {
            if (alignmentStartPos < getMatchEnd(includeEnds, index, i)
                        && getMatchStart(includeEnds, index, i) < alignmentEndPos) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int findCoveringChild(boolean includeEnds, int index, int alignmentStartPos, int alignmentEndPos,
            int childOffset) {
        // Returns the first child from childOffset whose span holds the whole range, or -1.
        for (int n = getMatchChildCount(index), i = childOffset; i < n; ++i) {
            if (getMatchStart(includeEnds, index, i) <= alignmentStartPos
                    && alignmentEndPos <= getMatchEnd(includeEnds, index, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Length of compacted firstMatchToConsiderOpening and lastMatchToConsiderClosing arrays,
     * covering alignment positions 0 up to and including alignmentLength.
     * @param compactFactor table has 1 / (2^compactFactor) as many elements as alignment length
     * @param alignmentLength non-compact length
     * @return the compacted array length
     */
    private int compactedLength(int compactFactor, int alignmentLength) {
        // Rounds (alignmentLength + 1) / 2^compactFactor up. Example: length 3,000,000 with factor
        // 2 gives 750,000 whole blocks plus one partial, so 750,001 entries.
        if (compactFactor == 0) {
            return alignmentLength + 1;
        }
        int q = (alignmentLength + 1) >>> compactFactor;
        int r = (alignmentLength + 1) & ((1 << compactFactor) - 1);
        int result = (r == 0 ? q : q + 1);
        return result;
    }

    /**
     * Compression factor for firstMatchToConsiderOpening and lastMatchToConsiderClosing arrays.
     * Each table entry covers 2^compactFactor alignment positions, e.g. a compact factor 4 means
     * one entry for every 16 alignment positions.
     */
    private int compactFactor(int alignmentLength) {
        // Bit length of alignmentLength minus compactThreshold, never below 0.
        return Math.max(0, 32 - Integer.numberOfLeadingZeros(alignmentLength) - compactThreshold);
    }

    @Override
    public double getAverageCoverage() {
        return averageCoverage;
    }

    public double getAveragePairedEndDistance() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMaxCoverage() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMaxPairedEndDistance() {
        throw new UnsupportedOperationException();
    }

    public int getMinCoverage() {
        throw new UnsupportedOperationException();
    }

    public int getMinPairedEndDistance() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        // Accepts either stored form and copies the same fields from both; any other object fails
        // the cast. The transient fields still need setTransientData.
        if (obj instanceof MatchListGlobalAlignmentValue) {
            MatchListGlobalAlignmentValue value = (MatchListGlobalAlignmentValue) obj;
            gaps = value.gaps;
            firstMatchToConsiderOpening = value.firstMatchToConsiderOpening;
            lastMatchToConsiderClosing = value.lastMatchToConsiderClosing;
            averageCoverage = value.averageCoverage == null ? Double.NaN : value.averageCoverage;
            wrapLengthExcludeEnds = value.wrapLengthExcludeEnds;
            wrapLengthIncludeEnds = value.wrapLengthIncludeEnds;
        } else {
            MatchListGlobalAlignmentPackedValue packedValue = (MatchListGlobalAlignmentPackedValue) obj;
            gaps = packedValue.gaps;
            firstMatchToConsiderOpening = packedValue.firstMatchToConsiderOpening;
            lastMatchToConsiderClosing = packedValue.lastMatchToConsiderClosing;
            averageCoverage = packedValue.averageCoverage == null ? Double.NaN : packedValue.averageCoverage;
            wrapLengthExcludeEnds = packedValue.wrapLengthExcludeEnds;
            wrapLengthIncludeEnds = packedValue.wrapLengthIncludeEnds;
        }
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Only the gap columns, index tables, coverage and wrap lengths are written; the matches,
        // lengths, circularity and cache are rebuilt after reading.
        MatchListGlobalAlignmentValue value = new MatchListGlobalAlignmentValue();
        value.gaps = gaps;
        value.firstMatchToConsiderOpening = firstMatchToConsiderOpening;
        value.lastMatchToConsiderClosing = lastMatchToConsiderClosing;
        value.averageCoverage = averageCoverage;
        value.wrapLengthExcludeEnds = wrapLengthExcludeEnds;
        value.wrapLengthIncludeEnds = wrapLengthIncludeEnds;
        return value;
    }
}
