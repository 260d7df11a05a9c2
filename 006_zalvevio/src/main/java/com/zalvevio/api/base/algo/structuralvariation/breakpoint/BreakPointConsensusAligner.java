/*
 * Locates where a consensus sequence diverges from a reference and returns the spanning intervals
 * on both. Both public entry points fill a score table and a pointer table over every
 * consensus-by-reference cell pair. They then backtrack from the highest-scoring cell through
 * every tie-consistent path, keep the candidates with the smallest span, and choose among those by
 * position. A path stops at a cell whose score equals that of an unbroken run of matches from the
 * table edge. Each path that passed a mismatch or gap before that point yields one pair of
 * reference and consensus intervals.
 */
package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

import com.zalvevio.api.base.algo.structuralvariation.StructuralVariantConstants;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.math.functions.MathTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.List;

import org.slf4j.Logger;

/**
 * Aligns contigs to find up and down stream region of contigs vs a consensus
 * sequence including indels.
 */
public final class BreakPointConsensusAligner {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "BreakPointConsensusAligner");

    /**
     * Gaps cost 20 to open but add 2 for each further step in the same direction, so a gap that is
     * already open scores better than several short ones; rightScore relies on these exact
     * increments.
     */
    private static final int GAP_OPEN_SCORE = -20;
    private static final int GAP_EXTEND_SCORE = 2;

    /**
     * A mismatch run also scores positively after its first step: -5 for the first mismatch on a
     * diagonal, +3 for each following one.
     */
    private static final int MISMATCH_OPEN_SCORE = -5;
    private static final int MISMATCH_EXTEND_SCORE = 3;

    private static final int MATCH_SCORE = 5;

    /**
     * The pointer flags are distinct bits, so one cell can hold several tied moves at once; NONE
     * also serves as the "no previous step" marker for the first backtrack call.
     */
    private static final byte NONE = 0;
    private static final byte LEFT = 1;
    private static final byte UP = 2;
    private static final byte UPLEFT = 1 << 2;
    private static final byte UPLEFT_MISMATCH = 1 << 3;

    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

    public static final Pair<DoubleInt, DoubleInt> findMismatchRegions(final byte[] ref,
                                                                       final byte[] cons,
                                                                       StructuralVariantConstants.AlignMode mode) {

        // Use a simple DP matrix
        final int maxi = cons.length + 1;
        final int maxj = ref.length + 1;

        // Rows follow the consensus and columns the reference; row 0 and column 0 stay zero, so an
        // alignment may start anywhere at no cost.
        int[][] table = new int[maxi][maxj];
        byte[][] pointers = new byte[maxi][maxj];

        DoubleInt position = fillTable(ref, cons, table, pointers);

        // position holds the (consensus row, reference column) of the best cell.
        List<Pair<DoubleInt, DoubleInt>> results = backTrack(table, pointers, position.n1, position.n2);

        // mode chooses among the equally short candidates: LEFT keeps the one whose region starts
        // earliest on the reference, and any other mode keeps the latest.
        return processResults(results, mode);
    }

    public static final Pair<Pair<DoubleInt, DoubleInt>, Pair<DoubleInt, DoubleInt>> findMismatchRegionsLeftAndRight(final byte[] ref,
                                                                       final byte[] cons) {

        // Use a simple DP matrix
        final int maxi = cons.length + 1;
        final int maxj = ref.length + 1;

        int[][] table = new int[maxi][maxj];
        byte[][] pointers = new byte[maxi][maxj];

        DoubleInt position = fillTable(ref, cons, table, pointers);

        List<Pair<DoubleInt, DoubleInt>> results = backTrack(table, pointers, position.n1, position.n2);

        // Returns both the earliest- and the latest-starting of the shortest candidates, in that
        // order; both are null when backtracking found none.
        return processResults(results);
    }

    /**
     * Fills the tables row by row and returns the first cell, in row-major order, with the
     * strictly highest score. A diagonal step counts as a match when the symbols are equal and
     * unambiguous (codes 0 to 3), or when the consensus symbol is ambiguous and the alphabet says
     * it could equal the reference symbol. An ambiguous reference symbol against an unambiguous
     * consensus symbol is a mismatch.
     */
    private static DoubleInt fillTable(byte[] ref, byte[] read, int[][] table, byte[][] pointers) {
        final int maxi = read.length + 1;
        final int maxj = ref.length + 1;
        int maxScore = 0, maxScoreI = -1, maxScoreJ = -1;

        for (int i = 1; i < maxi; i++) {
            for (int j = 1; j < maxj; j++) {
                int j1 = j - 1, i1 = i - 1;
                byte prevPointer = pointers[i1][j1];
                final int score1;
                final boolean match;
                if (ref[j1] == read[i1] && ref[j1] < 4 && read[i1] < 4) {
                    score1 = table[i1][j1] + MATCH_SCORE;
                    match = true;
                } else if( read[i1] > 3 && DNA.couldBeIdentical(read[i1], ref[j1]) ) {
                    score1 = table[i1][j1] + MATCH_SCORE;
                    match = true;
                } else {
                    // The extension applies only when the diagonal predecessor itself carries the
                    // mismatch flag; e.g. two consecutive mismatches after a cell scoring 20 give
                    // 15 and then 18.
                    score1 = table[i1][j1] + (pointerHas(prevPointer, UPLEFT_MISMATCH) ? MISMATCH_EXTEND_SCORE : MISMATCH_OPEN_SCORE);
                    match = false;
                }
                
                prevPointer = pointers[i1][j];
                // A step that consumes only a consensus symbol is flagged LEFT; it extends at +2
                // when the cell above already has a LEFT flag, and otherwise opens at -20.
                final int score2 = table[i1][j] + (pointerHas(prevPointer, LEFT) ? GAP_EXTEND_SCORE : GAP_OPEN_SCORE);

                prevPointer = pointers[i][j1];
                // Likewise, a step that consumes only a reference symbol is flagged UP.
                final int score3 = table[i][j1] + (pointerHas(prevPointer, UP) ? GAP_EXTEND_SCORE : GAP_OPEN_SCORE);

                final int bestScore = MathTools.max(score1, score2, score3);

                // Every move that ties the best score is recorded, so backTrack can follow all
                // equally good paths.
                byte p = NONE;
                if (score1 == bestScore)
                    p |= (match ? UPLEFT : UPLEFT_MISMATCH);
                if (score2 == bestScore)
                    p |= LEFT;
                if (score3 == bestScore)
                    p |= UP;
                table[i][j] = bestScore;
                pointers[i][j] = p;

                // The strict comparison keeps the earliest cell on ties.
                if (bestScore > maxScore) {
                    maxScore = bestScore;
                    maxScoreI = i;
                    maxScoreJ = j;
                }
            }
        }

        return new DoubleInt(maxScoreI, maxScoreJ);
    }

    private static final boolean pointerHas(byte pointer, byte mask) {
        return (pointer & mask) == mask;
    }

    /**
     * Collects every candidate from the given cell, then keeps all candidates that share the
     * smallest size, in their original order.
     */
    private static List<Pair<DoubleInt, DoubleInt>> backTrack(final int[][] table,
                                                              final byte[][] pointers,
                                                              final int i,
                                                              final int j) {
        final List<Pair<DoubleInt, DoubleInt>> results = CreateList.of();
        // Passing NONE as the previous step makes rightScore accept the first move, so the initial
        // lastScore of 1 is never checked.
        backTrackInner(table, pointers, i, j, -1, -1, NONE, 1, results);

        // The results with the smallest size is returned
        int minSize = Integer.MAX_VALUE;
        final List<Pair<DoubleInt, DoubleInt>> bestResults = CreateList.of();
        // E.g. sizes 7, 4, 4 keep the last two; any smaller size clears what was kept before.
        for (final Pair<DoubleInt, DoubleInt> pair : results) {
            if (size(pair) < minSize) {
                minSize = size(pair);
                bestResults.clear();
            }
            if (size(pair) == minSize)
                bestResults.add(pair);
        }

        return bestResults;
    }

    private static Pair<DoubleInt, DoubleInt> processResults(final List<Pair<DoubleInt, DoubleInt>> results,
                                                             StructuralVariantConstants.AlignMode mode) {
        Pair<DoubleInt, DoubleInt> best = null;
        for (final Pair<DoubleInt, DoubleInt> pair : results) {
            if (best == null)
                best = pair;
            else {
                // On ties the earlier candidate stays, since only a strictly smaller or larger
                // start replaces it.
                if (mode == StructuralVariantConstants.AlignMode.LEFT) {
                    if (pair.left().n1 < best.left().n1) {
                        best = pair;
                    }
                } else {
                    if (pair.left().n1 > best.left().n1) {
                        best = pair;
                    }
                }
            }
        }

        if (best == null) {
            LOGGER.debug("failure in alignment");
        }

        return best;
    }

    private static Pair<Pair<DoubleInt, DoubleInt>, Pair<DoubleInt, DoubleInt>> processResults(final List<Pair<DoubleInt, DoubleInt>> results) {
        Pair<DoubleInt, DoubleInt> bestLeft = null;
        Pair<DoubleInt, DoubleInt> bestRight = null;
        for (final Pair<DoubleInt, DoubleInt> pair : results) {
            if( bestLeft == null || bestRight == null ) {
                bestLeft = bestRight = pair;
            } else {
                if (pair.left().n1 < bestLeft.left().n1) {
                    bestLeft = pair;
                }
                if (pair.left().n1 > bestRight.left().n1) {
                    bestRight = pair;
                }
            }
        }

        if (bestLeft == null || bestRight == null) {
            LOGGER.debug("failure in alignment");
        }

        return Pair.of(bestLeft, bestRight);
    }

    /**
     * The size is the longer of the two intervals; e.g. reference (10,14) and consensus (8,15)
     * give max(4,7) = 7.
     */
    private static int size(final Pair<DoubleInt, DoubleInt> pair) {
        return Math.max(pair.left().n2 - pair.left().n1, pair.right().n2 - pair.right().n1);
    }

    /**
     * Walks back from (i,j) along every flagged move whose score step is consistent, carrying the
     * reference column and consensus row where the first non-match step was taken. Paths that
     * reach row 0 or column 0 without meeting the stop condition add nothing. The recursion depth
     * grows with path length.
     */
    private static void backTrackInner(final int[][] table,
                                       final byte[][] pointers,
                                       final int i,
                                       final int j,
                                       final int startMismatchMain,
                                       final int startMismatchCons,
                                       final byte lastPointer,
                                       final int lastScore,
                                       final List<Pair<DoubleInt, DoubleInt>> results) {
        final int score = table[i][j];
        final byte p = pointers[i][j];

        // The path ends at a cell flagged only as a match whose score equals i or j times the
        // match score, as an unbroken match run from the edge produces; it yields ((j, region end
        // column), (i, region end row)) only if a mismatch or gap was passed.
        if (p == UPLEFT && (score == i * MATCH_SCORE || score == j * MATCH_SCORE)) {
            if (startMismatchMain != -1 && startMismatchCons != -1) {
                results.add(Pair.of(new DoubleInt(j, startMismatchMain), new DoubleInt(i, startMismatchCons)));
            }
            return;
        }

        // The first gap or mismatch step on a path fixes the region end at the current cell (j,
        // i); later steps pass the stored values on.
        if (pointerHas(p, UP) && rightScore(UP, lastPointer, score, lastScore)) {
            if (startMismatchMain == -1)
                backTrackInner(table, pointers, i, j - 1, j, i, UP, score, results);
            else
                backTrackInner(table, pointers, i, j - 1, startMismatchMain, startMismatchCons, UP, score, results);
        }

        if (pointerHas(p, LEFT) && rightScore(LEFT, lastPointer, score, lastScore)) {
            if (startMismatchMain == -1)
                backTrackInner(table, pointers, i - 1, j, j, i, LEFT, score, results);
            else
                backTrackInner(table, pointers, i - 1, j, startMismatchMain, startMismatchCons, LEFT, score, results);
        }

        // Match steps never open a region, so a path made only of matches records no candidate.
        if (pointerHas(p, UPLEFT) && rightScore(UPLEFT, lastPointer, score, lastScore)) {
            backTrackInner(table, pointers, i - 1, j - 1, startMismatchMain, startMismatchCons, UPLEFT, score, results);
        }
        if (pointerHas(p, UPLEFT_MISMATCH) && rightScore(UPLEFT_MISMATCH, lastPointer, score, lastScore)) {
            if (startMismatchMain == -1)
                backTrackInner(table, pointers, i - 1, j - 1, j, i, UPLEFT_MISMATCH, score, results);
            else
                backTrackInner(table, pointers, i - 1, j - 1, startMismatchMain, startMismatchCons, UPLEFT_MISMATCH, score, results);
        }
    }

    /**
     * Checks that moving from this cell to the previously visited one, via lastPointer, adds
     * exactly the score fillTable used. That step counts as an opening when the move taken here
     * differs from lastPointer, and as an extension otherwise. E.g. LEFT after LEFT from a score
     * of 10 needs a lastScore of 12, while UP before LEFT needs 10 - 20 = -10.
     */
    private static boolean rightScore(final byte pointer, final byte lastPointer, final int score, final int lastScore) {
        final int expectedScore;
        final boolean opening = pointer != lastPointer;

        switch (lastPointer) {
            case NONE:
                return true;
            case UPLEFT_MISMATCH:
                expectedScore = opening ? MISMATCH_OPEN_SCORE : MISMATCH_EXTEND_SCORE;
                break;
            case UPLEFT:
                expectedScore = MATCH_SCORE;
                break;
            case UP:
            case LEFT:
                expectedScore = opening ? GAP_OPEN_SCORE : GAP_EXTEND_SCORE;
                break;
            default:
                throw new IllegalStateException("Wrong pointer found during backtrack");
        }

        return score + expectedScore == lastScore;
    }

}
