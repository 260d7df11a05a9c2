/*
 * Runs a local alignment of one fixed DNA query against a target. Matches score +1, mismatches add
 * mismatchCost, gaps subtract gapCost, and every cell is clamped at zero. After each fill it
 * records every cell that ties for the best score, backtracks each one to its start, and can map a
 * target breakpoint row to a query position. The uniqueness and multi-match checks combine the tie
 * count with one of three score-threshold rules. The matrix and the results are kept in mutable
 * fields and reused while the same target array and breakpoint are passed again. The static
 * helpers validate self-mapped insertions and deletions by aligning N-padded slices with a fresh
 * aligner.
 */
package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

import com.zalvevio.api.base.algo.structuralvariation.StructuralVariantConstants;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUtil;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class BreakPointAligner
{

    /**
     * Index of 'N' in the DNA alphabet, used only to pad slices in makeSubArrayNPadded.
     */
    private static final byte N = (byte) AlphabetTools.getDnaAlphabet().getSymbolIndex('N');
    private final byte[] query;
    /**
     * Compared by reference in align to decide whether the stored results can be reused.
     */
    private byte[] target;
    /**
     * Second part of the reuse key; null means no query position is sought for a target
     * breakpoint.
     */
    private Integer breakpointMainLocation = null;
    /**
     * One entry per backtracked hit, in the same order as mainPos: the query index aligned to the
     * breakpoint row, or null.
     */
    private final List<Integer> unalignedBreakPointPos;
    /**
     * Per tied best cell, n1 is the target start and n2 the target end, both as matrix row
     * indices; n1 holds -1 until backtracking sets it.
     */
    private final List<DoubleInt> mainPos;
    /**
     * Same layout as mainPos, but holding query column indices.
     */
    private final List<DoubleInt> unalginedPos;
    private int maxScore;

    /**
     * Rows are indexed by target position plus one and columns by query position plus one; row 0
     * and column 0 are never written, so they stay zero and act as the local-alignment border.
     */
    private int[][] columns;
    /**
     * Gap cost is subtracted, so a positive value is a penalty, while mismatchCost is added, so it
     * is negative when used as a penalty.
     */
    private final int gapCost;
    private final int mismatchCost;
    private final MinScoreCalculation minScoreCalculation;
    private final double scoreFraction;

    public BreakPointAligner(byte[] query, double scoreFraction)
    {
        // Defaults: a plain fraction-of-query threshold, gap cost 2, mismatch cost -1.
        this(query, scoreFraction, MinScoreCalculation.SIMPLE_RATIO, 2, -1);
    }

    public BreakPointAligner(byte[] query, StructuralVariantFeatureTypes type, double scoreFraction)
    {
        // Any type other than LEFT_BREAKPOINT selects the right-breakpoint rule.
        this(query, scoreFraction, type == StructuralVariantFeatureTypes.LEFT_BREAKPOINT ? MinScoreCalculation.LEFT_BREAKPOINT : MinScoreCalculation.RIGHT_BREAKPOINT, 2, -1);
    }

    /**
     * Each rule sets a minimum score of length * scoreFraction, rounded up by adding 0.99 and
     * truncating, and compares maxScore with it; only the length differs between rules.
     */
    private enum MinScoreCalculation
    {
        SIMPLE_RATIO
                {
                    @Override
                    boolean isMatch(BreakPointAligner self)
                    {
                        // For a query of 50 symbols, fraction 0.8 gives 40.99, truncated to 40,
                        // while 0.81 gives 41.49, truncated to 41.
                        int minScore = (int) (1 * self.query.length * self.scoreFraction + 0.99);
                        return self.maxScore >= minScore;
                    }
                },
        LEFT_BREAKPOINT
                {
                    @Override
                    boolean isMatch(BreakPointAligner self)
                    {
                        // A best score below 9 is rejected whatever the fraction.
                        if (self.maxScore < 9)
                        {
                            return false;

                        }

                        // Only the first tied hit is used, which is the single hit when called
                        // from isUniqueMatch.
                        DoubleInt mainPos = self.mainPos.get(0);
                        DoubleInt unalignedPos = self.unalginedPos.get(0);
                        // index is where query position 0 would sit in the target, and length runs
                        // from there to the alignment end: target start 30 and query start 5 give
                        // 25, and end 60 gives length 35, so fraction 0.9 needs a score of 32.
                        int index = mainPos.n1 - unalignedPos.n1;
                        int length = mainPos.n2 - index;
                        int minScore = (int) (1 * length * self.scoreFraction + 0.99);
                        return self.maxScore >= minScore;
                    }
                },
        RIGHT_BREAKPOINT
                {

                    @Override
                    boolean isMatch(BreakPointAligner self)
                    {
                        if (self.maxScore < 9)
                        {
                            return false;
                        }
                        DoubleInt mainPos = self.mainPos.get(0);
                        DoubleInt unalignedPos = self.unalginedPos.get(0);
                        // The query symbols after the alignment end extend the target span: a
                        // query of 40 ending at column 30 adds 10, so target rows 100 to 125 give
                        // length 35.
                        int committedAligmentarraylength = self.query.length - unalignedPos.n2;
                        int length = mainPos.n2 + committedAligmentarraylength - mainPos.n1; // end - start
                        int minScore = (int) (1 * length * self.scoreFraction + 0.99);
                        return self.maxScore >= minScore;
                    }
                };

        abstract boolean isMatch(BreakPointAligner self);
    }


    BreakPointAligner(byte[] query, double scoreFraction, MinScoreCalculation minScoreCalculation, int gapCost, int mismatchCost)
    {
        // A query that Null.isEmpty rejects raises IllegalArgumentException before any state is
        // set.
        if (Null.isEmpty(query))
        {
            throw new IllegalArgumentException("Symbols can't be empty or null");
        }
        this.query = query;
        // The matrix is allocated lazily by the first align call.
        this.columns = null;
        this.gapCost = gapCost;
        this.mismatchCost = mismatchCost;
        mainPos = CreateList.<DoubleInt>of();
        unalginedPos = CreateList.<DoubleInt>of();
        unalignedBreakPointPos = CreateList.of();
        this.scoreFraction = scoreFraction;
        this.minScoreCalculation = minScoreCalculation;


    }


    /**
     * Checks if we have a unique match of the query array inside the target array
     *
     * @param target the target to compare the query array with
     * @return true if we have a unique match of query inside the target byte array of DNA symbols.
     */
    public boolean isUniqueMatch(byte[] target, Integer breakpointMainLocation)
    {
        //TODO: maybe extend method to use 2 thresholds to determine the quallity of the match.
        align(target, breakpointMainLocation);
        // Unique means exactly one cell reached the best score; when every cell scores 0, every
        // cell ties, so this fails.
        if (mainPos.size() == 1)
        {
            return minScoreCalculation.isMatch(this);
        }
        return false;
    }

    public boolean isMultiMatch(byte[] target, int endPositionOfSegment)
    {
        //TODO: maybe extend method to use 2 thresholds to determine the quallity of the match.
        align(target, endPositionOfSegment);
        // The int is boxed for the reuse key, and Objects.equals in align compares it by value,
        // not by identity.
        if (mainPos.size() > 1)
        {
            return minScoreCalculation.isMatch(this);
        }
        return false;
    }


    public int getScore(byte[] target)
    {
        align(target, null);
        return maxScore;
    }

    public DoubleInt getAlignmentPositionMain(byte[] target)
    {
        // Returns null when the match is not unique, so callers must check before use.
        boolean uniqueMatch = isUniqueMatch(target, null);
        if (!uniqueMatch)
        {
            return null;
        }

        return mainPos.get(0);
    }

    /**
     * Return the start and end postion of the main alignemnt pos, including the unalgined sequence
     * e.g. \----------/--------\ query
     * -------------------------- reference (target)
     * start postion is the position of \
     *
     * @param breakpointMainLocation The breakpoint position if we are searching for a split match
     */
    public DoubleInt getUniqueAlignmentPositionMainIncludeUnalignedEnds(byte[] target, Integer breakpointMainLocation)
    {
        boolean uniqueMatch = isUniqueMatch(target, breakpointMainLocation);
        if (!uniqueMatch)
        {
            return null;
        }

        DoubleInt pos = mainPos.get(0);
        DoubleInt unPos = unalginedPos.get(0);
        // Extends the main alignment by the unaligned query on each side: target 30 to 60, query
        // start 5, end 30 and length 40 give (25, 70).
        return new DoubleInt(pos.n1 - unPos.n1, pos.n2 + (query.length - unPos.n2));
    }

    public Integer getUniqueUnalignedBreakPointPosition(byte[] target, int breakpointMainLocation)
    {

        boolean uniqueMatch = isUniqueMatch(target, breakpointMainLocation);
        if (!uniqueMatch)
        {
            return null;
        }

        // The stored entry can itself be null when the breakpoint could not be placed within the
        // query.
        return unalignedBreakPointPos.get(0);
    }

    /**
     * Walks back from an end cell until it reaches a zero cell or the border. It prefers the
     * diagonal, then a target step, then a query step, and returns the stopping (row, column),
     * which is the 0-based start of the aligned stretch in target and query.
     */
    private DoubleInt backTrack(int targetPos, int queryPos)
    {
        //TODO: handle the case when the full alignemnt is before or after the read.
        int gapRun = 0;
        int maxGapRun = 0;
        Integer segmentBreakPoint = null;
        while (targetPos > 0 && queryPos > 0 && columns[targetPos][queryPos] != 0)
        {
            int thisScore = columns[targetPos][queryPos];
            // This recomputes the match value exactly as align did, so the diagonal test can
            // reproduce the stored score.
            int match = (query[queryPos - 1] == target[targetPos - 1] && target[targetPos - 1] < 4 && query[queryPos - 1] < 4) ? 1 : mismatchCost;
            int diagonalScore = columns[targetPos - 1][queryPos - 1] + match;
            // Only DNA symbols below 4 count as a match
            // A A G A
            //T . . . T
            // . . . .
            if (thisScore == diagonalScore)
            {
                targetPos -= 1;
                queryPos -= 1;
                gapRun = 0;
                // The query index is recorded when a diagonal or target step lands on the
                // breakpoint row; a query-only step never sets it.
                if (breakpointMainLocation != null && targetPos == breakpointMainLocation)
                {
                    segmentBreakPoint = queryPos;
                }
            }

            else
            {
                //   A A T (x) A
                //=  . . . . . .
                //   . . o . . .
                boolean isDeletion = thisScore == columns[targetPos - 1][queryPos] - gapCost;
                //   A A T A A
                //   . . . . .
                //   . . . . .
                //   . . o . .
                boolean isInsertion = thisScore == columns[targetPos][queryPos - 1] - gapCost;

                if (isDeletion)
                {
                    targetPos -= 1;
                    gapRun++;
                    if (breakpointMainLocation != null && targetPos == breakpointMainLocation)
                    {
                        segmentBreakPoint = queryPos;
                    }
                    if (gapRun > maxGapRun)
                    {
                        maxGapRun = gapRun;
                    }
                }
                else if (isInsertion)
                {
                    queryPos -= 1;
                    gapRun = 0;
                }
                else
                {
                    throw new IllegalStateException("Back track error");
                }
            }

        }


        // Appending once per call keeps this list index-aligned with mainPos as align backtracks
        // the hits in order.
        unalignedBreakPointPos.add(segmentBreakPoint);

        return new DoubleInt(targetPos, queryPos);
    }

    private void align(byte[] target, Integer breakpointMainLocation)
    {

        // Only the array reference is compared, so changing the contents of the same array between
        // calls returns the earlier results.
        if (this.target == target && Objects.equals(this.breakpointMainLocation, breakpointMainLocation))
        {
            return;
        }
        this.target = target;
        this.breakpointMainLocation = breakpointMainLocation;

        int numRows = target.length + 1;
        // The matrix is rebuilt only for a longer target; shorter targets reuse it and touch just
        // their first target.length + 1 rows.
        if (this.columns == null || numRows > this.columns.length)
        {
            this.columns = new int[numRows][];
            int numColumns = query.length + 1;

            for (int row = 0; row <= target.length; row++)
            {
                this.columns[row] = new int[numColumns];
            }
        }


        maxScore = 0;
        mainPos.clear();
        unalginedPos.clear();
        maxScore = 0;
        for (int row = 1; row <= target.length; ++row)
        {
            for (int col = 1; col <= query.length; ++col)
            {
                // Only equal symbols with an index below 4 score +1; every other pair, including
                // equal symbols at higher indices, gets mismatchCost.
                int match = (query[col - 1] == target[row - 1] && target[row - 1] < 4 && query[col - 1] < 4) ? 1 : mismatchCost;
                int diagonalScore = columns[row - 1][col - 1] + match;
                int verticalScore = columns[row - 1][col];
                int horizontalScore = columns[row][col - 1];

                // The cell becomes max(diagonal, max(up, left) - gapCost, 0); for example,
                // diagonal 3 plus a match gives 4, and up 5 minus 2 gives 3, so the cell holds 4.
                if (horizontalScore > verticalScore)
                {
                    verticalScore = horizontalScore;
                }

                if (verticalScore - gapCost > diagonalScore)
                {
                    diagonalScore = verticalScore - gapCost;
                }

                if (0 > diagonalScore)
                {
                    diagonalScore = 0;
                }
                columns[row][col] = diagonalScore;

                // A new maximum discards earlier hits and breakpoint entries, and every cell equal
                // to the maximum is appended in row-major order, with start positions left as -1
                // placeholders.
                if (diagonalScore > maxScore)
                {
                    mainPos.clear();
                    unalginedPos.clear();
                    unalignedBreakPointPos.clear();
                    maxScore = diagonalScore;
                }
                if (diagonalScore == maxScore)
                {
                    mainPos.add(new DoubleInt(-1, row));
                    unalginedPos.add(new DoubleInt(-1, col));
                }
            }
        }

        // The list stays empty only when the target is empty, because every cell is at least 0 and
        // so ties the initial maximum.
        if (mainPos.isEmpty())
        {
            maxScore = 0;
        }

        for (int i = 0; i < mainPos.size(); i++)
        {
            DoubleInt p = backTrack(mainPos.get(i).n2, unalginedPos.get(i).n2);
            mainPos.get(i).n1 = p.n1;
            unalginedPos.get(i).n1 = p.n2;

            // A breakpoint row outside the aligned target span is projected onto the query using
            // the alignment's start or end offset, assuming no gaps.
            if (breakpointMainLocation != null && unalignedBreakPointPos.get(i) == null)
            {
                //If we have a breakpoitn before the start alignment, this can be handles by considering the alignement as regarded as befere cooridinances.
                if (mainPos.get(i).n1 > breakpointMainLocation)
                {
                    // Target start 40, query start 10 and breakpoint 35 give 10 - 5 = 5; a
                    // negative result becomes null.
                    Integer breakPointPos = unalginedPos.get(i).n1 - (mainPos.get(i).n1 - breakpointMainLocation);
                    breakPointPos = breakPointPos >= 0 ? breakPointPos : null;
                    unalignedBreakPointPos.set(i, breakPointPos);
                }

                else if (mainPos.get(i).n2 <= breakpointMainLocation)
                {
                    //If we have a breakpoitn after the end alignment, this can be handles by considering the alignement as regarded as befere cooridinances.
                    Integer breakPointPos = unalginedPos.get(i).n2 + (breakpointMainLocation - mainPos.get(i).n2);
                    // Target end 60, query end 30 and breakpoint 65 give 35, which becomes null if
                    // it exceeds the query length.
                    breakPointPos = breakPointPos <= query.length ? breakPointPos : null;
                    unalignedBreakPointPos.set(i, breakPointPos);
                }
            }
        }
    }

    public double convertScoreToFraction(int score)
    {
        double scoreDouble = score;
        double maxScoreDouble = query.length * 1;
        double fractionPerfectMatch = scoreDouble / maxScoreDouble;
        // Score over query length, rounded to two decimals: 37 of 40 gives 0.925, then round(92.5)
        // is 93, so the result is 0.93.
        return Math.round(fractionPerfectMatch * 100) / (double) 100;
    }


    static boolean isValidSelfmappedInsertionOrDeletionLeftBreakpoint(DoubleInt readAlignment, byte[] unalignedReference, int mappingOffset, byte[] unalignedRead)
    {
        // When SignatureUtil reports both an insertion and a deletion, the insertion branch is
        // taken.
        boolean isInsertion = SignatureUtil.isLeftBreakpointInsertion(readAlignment);
        boolean isDeletion = SignatureUtil.isLeftBreakpointDeletion(readAlignment);
        if (!isInsertion && !isDeletion)
        {
            return false;
        }

        else if (isInsertion)
        {
//          CCCG__/-------
//                /-------
//          ---\  --------
            int length = -readAlignment.n1;
            // The read slice starts at 0, and the reference slice starts length symbols before
            // mappingOffset, where length is -n1.
            return isSelfMappedSubarraysUniqueMatch(unalignedRead, 0, unalignedReference, mappingOffset - length, length);
        }

        else if (isDeletion)
        {
//           /-------\________
//          CCG       ---- | //GAT -> \A G-------------/
            int length2 = Math.abs(readAlignment.n2 - readAlignment.n1);
            // mappingOffset - -n1 is mappingOffset + n1, and the slice length is the distance
            // between n1 and n2.
            return isSelfMappedSubarraysUniqueMatch(unalignedRead, 0, unalignedReference, mappingOffset - -readAlignment.n1, length2);
        }
        return false;
    }

    static boolean isValidSelfmappedInsertionOrDeletionRightBreakpoint(DoubleInt readAlignment, byte[] unalignedReference, int mappingOffset, byte[] unalignedRead)
    {
        boolean isInsertion = SignatureUtil.isRightBreakpointInsertion(readAlignment);
        boolean isDeletion = SignatureUtil.isRightBreakpointDeletion(readAlignment);
        if (!isInsertion && !isDeletion)
        {
            return false;
        }

        else if (isInsertion)
        {
//           -  /------
//            | /------?
//          --\ ---------
            int length2 = readAlignment.n2;
            // The read slice starts at -n1 and runs n2 symbols, matched against the reference from
            // mappingOffset.
            return isSelfMappedSubarraysUniqueMatch(unalignedRead, -readAlignment.n1, unalignedReference, mappingOffset, length2);
        }

        else if (isDeletion)
        {
//           /-------\________
//          CCG       ---- | //GAT -> \A G-------------/
            int length2 = Math.abs(readAlignment.n2 - readAlignment.n1);
            // The read slice starts at 0, and the reference slice starts at mappingOffset + n1,
            // with length |n2 - n1|.
            return isSelfMappedSubarraysUniqueMatch(unalignedRead, 0, unalignedReference, mappingOffset + readAlignment.n1, length2);
        }
        return false;
    }

    private static boolean isSelfMappedSubarraysUniqueMatch(byte[] query, int queryPos, byte[] target, int targetPos, int length)
    {
        // Rejects a read start past the read's end, or a slice that ends before index 0; a
        // negative start that passes is clamped to 0 in makeSubArrayNPadded.
        if (queryPos >= query.length || queryPos + length < 0)
        {
            return false;
        }
        byte[] alternative = makeSubArrayNPadded(target, targetPos, length);
        byte[] simple2 = makeSubArrayNPadded(query, queryPos, length);
        // A fresh aligner uses the simple ratio rule, with a fraction that
        // StructuralVariantConstants derives from the slice length.
        BreakPointAligner internalBreakpointAligner = new BreakPointAligner(simple2, StructuralVariantConstants.getScoreFractionBreakPoints(length));
        return internalBreakpointAligner.isUniqueMatch(alternative, null);
    }

    static byte[] makeSubArrayNPadded(byte[] target, int pos, int length)
    {
        // A negative length makes this allocation throw NegativeArraySizeException.
        byte[] bytes = new byte[length];

        if (pos < 0)
        {
            // A negative start is moved to 0, which shifts the window rather than padding its
            // front.
            pos = 0;
        }

        if (pos >= target.length)
        {
            Arrays.fill(bytes, N);
            return bytes;
        }

        // On overrun the buffer is filled with N first, so only the available prefix is copied
        // over it: a target of 10, start 7 and length 5 copy 3 symbols and leave 2 N.
        if (pos + length > target.length)
        {
            Arrays.fill(bytes, N);
            length = target.length - pos;
        }


        System.arraycopy(target, pos, bytes, 0, length);
        return bytes;
    }

}
