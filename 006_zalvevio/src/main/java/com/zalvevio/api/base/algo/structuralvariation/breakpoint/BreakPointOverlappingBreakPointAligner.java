/*
 * Merges two sequences that overlap end to start. Aligning the end of seq1 against the start of
 * seq2 gives one sequence made of seq1's unaligned prefix, the aligned stretch and seq2's
 * remaining suffix. align fills a banded local-alignment score matrix, picks an end cell on the
 * last row or near the bottom of the last column that clears a per-position score bar, and
 * backtracks from it. Either step can reject the overlap, in which case align returns null. The
 * matrices are public fields that are reused between calls, so concurrent calls on one instance
 * share them.
 */
package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public final class BreakPointOverlappingBreakPointAligner {

    public interface AlignScoresReceiver {
        public void addScore(int score);

        public void addSequence1Pos(int pos);

        public void addSequence2Pos(int pos);
    }

    private static final byte NONE = 0;
    private static final byte LEFT = 1;
    private static final byte UP = 2;
    private static final byte UPLEFT = 1 << 2;

    /**
     * Cell [i][j] holds the best score of an alignment ending after i symbols of seq1 and j of
     * seq2; row 0 and column 0 are never written, so they stay zero.
     */
    public int[][] array;
    public byte[][] path;

    /**
     * The largest seq1 and seq2 lengths the matrices currently fit.
     */
    public int imax = 0;
    public int jmax = 0;

    private final int matchScore;
    private final int misMatchScore;
    private final int ambigousScore;
    private final int gapScore;
    private final int numberOfMismatches;

    private final int minScore;
    private final double maxScoreFraction;

    private final Alphabet alphabet = AlphabetTools.getDnaAlphabet();

    public BreakPointOverlappingBreakPointAligner(int matchScore,
                                                  int misMatchScore,
                                                  int gapScore,
                                                  int numberOfMismatches,
                                                  int minScore) {
        this.matchScore = matchScore;
        this.misMatchScore = misMatchScore;
        this.gapScore = gapScore;
        this.numberOfMismatches = numberOfMismatches;
        this.minScore = minScore;

        // 90 % + 10 % mismatch
        maxScoreFraction = 0.9 * matchScore + 0.1 * misMatchScore;

        // Ambiguous symbols that could be identical add nothing to the score.
        ambigousScore = 0;// score for ambigous bases
    }

    public byte[] align(final byte[] seq1, final byte[] seq2) {

        DoubleInt pos = fillArray(seq1, seq2);
        if (pos == null) {
            return null;
        }

        byte[] seq = backTrack(pos, seq1, seq2);

        return seq;
    }

    private DoubleInt fillArray(final byte[] seq1, final byte[] seq2) {
        int maxScore = 0;
        int maxScoreI = 0;
        int maxScoreJ = 0;

        // Only growing reallocates; otherwise the earlier arrays are reused.
        if (seq1.length > imax || seq2.length > jmax) {
            imax = Math.max(imax, seq1.length);
            jmax = Math.max(jmax, seq2.length);
            array = new int[imax + 1][jmax + 1];
            path = new byte[imax + 1][jmax + 1];
        }

        // Since any number of initial mismatches are allowed, the (i,j) pairs
        // that can exceed the score cutoff is bound
        final int ijCutoff = numberOfMismatches * 2 + 1;

        for (int i = 0; i < seq1.length; i++) {
            for (int j = 0; j < seq2.length; j++) {
                if (j - i >= ijCutoff) // Prune array since score will never
                                       // reach cutoff
                    break;

                // Mismatches within the first numberOfMismatches symbols of either sequence cost
                // nothing.
                int currentMismatchCost = i >= numberOfMismatches && j >= numberOfMismatches ? misMatchScore : 0;

                final int score1;
                // An exact unambiguous match scores matchScore, two different unambiguous symbols
                // score the mismatch cost, and an ambiguous pair that the alphabet deems possibly
                // equal scores ambigousScore.
                if (seq1[i] == seq2[j] && seq1[i] < 4 && seq2[j] < 4) {
                    score1 = array[i][j] + matchScore;
                } else if (seq1[i] <= 3 && seq2[j] <= 3) {
                    score1 = array[i][j] + currentMismatchCost;
                } else if (alphabet.couldBeIdentical(seq1[i], seq2[j])) {
                    score1 = array[i][j] + ambigousScore;
                } else {
                    score1 = array[i][j] + currentMismatchCost;
                }

                // score2 consumes only seq1[i] (LEFT) and score3 only seq2[j] (UP); both use the
                // flat gap score.
                final int score2 = array[i][j + 1] + gapScore;
                final int score3 = array[i + 1][j] + gapScore;

                // Clamping at 0 makes the alignment local: a cell where every move falls below 0
                // keeps NONE and ends backtracking.
                final int bestScore = Math.max(0, Math.max(score1, Math.max(score2, score3)));

                byte p = NONE;
                // Only one move is kept per cell, with the diagonal preferred over LEFT and LEFT
                // over UP on ties.
                if (bestScore == score1)
                    p = UPLEFT;
                else if (bestScore == score2)
                    p = LEFT;
                else if (bestScore == score3)
                    p = UP;
                array[i + 1][j + 1] = bestScore;
                path[i + 1][j + 1] = p;
            }
        }

        int i, j;

        // Last row
        // Since any number of initial mismatches are allowed, this only
        // testing using gap score as extension
        maxScore = -1;
        i = seq1.length;
        for (j = 0; j <= seq2.length; j++) {

            // With >= the largest qualifying column wins ties; e.g. a fraction of 0.8 and a gap
            // score of -2 need more than 6 at column 10.
            if (array[i][j] >= maxScore && array[i][j] > j * maxScoreFraction + gapScore) {
                maxScore = array[i][j];
                maxScoreI = i;
                maxScoreJ = j;
            }
        }

        // Take best last col
        j = seq2.length;
        final int n = seq1.length - numberOfMismatches;
        // Only the bottom numberOfMismatches rows of the last column are checked, and their scores
        // must strictly beat the last-row choice.
        for (i = seq1.length; i > n; i--) {
            if (array[i][j] > maxScore && array[i][j] > i * maxScoreFraction + gapScore) {
                maxScore = array[i][j];
                maxScoreI = i;
                maxScoreJ = j;
            }
        }

        // If no cell qualified, maxScore is still -1.
        if (maxScore < minScore)
            return null;

        return new DoubleInt(maxScoreI, maxScoreJ);
    }

    /**
     * Rebuilds the merged sequence from the chosen end cell. Returns null unless the alignment
     * ends within numberOfMismatches symbols of seq1's end and starts within numberOfMismatches
     * symbols of seq2's start.
     */
    public byte[] backTrack(final DoubleInt pos, final byte[] seq1, final byte[] seq2) {
        final int len1 = seq1.length;
        final int len2 = seq2.length;
        // Captured before backTrackInner moves pos back to the alignment start.
        final int alignmentEndSeq1 = pos.n1;
        final int j = pos.n2;

        // There might be dashes, so make the buffer a bit larger,
        // 2 may not bee enough : " ACTGATCGAT" - "ACTG---ATCGAT"
        final ByteBuilder newSymbols = new ByteBuilder(len1 + len2);

        backTrackInner(pos, newSymbols, seq1, seq2);

        // Filter a bit on start and end of the alignment
        final int alignmentStartSeq1 = pos.n1;
        // This is len2 minus the start column in seq2, so the test below passes when that start is
        // at most numberOfMismatches.
        final int alignmentEndSeq2 = len2 - pos.n2;

        if (alignmentEndSeq1 + numberOfMismatches >= len1 && alignmentEndSeq2 + numberOfMismatches >= len2) {
            // Add the unaligned prefix and suffix of the two seqs
            newSymbols.prepend(ArrayTools.getSubArray(seq1, 0, alignmentStartSeq1));
            newSymbols.append(ArrayTools.getSubArray(seq2, j, len2));
            return newSymbols.finish();
        }

        return null;
    }

    /**
     * Follows the single stored move per cell back from pos, prepending one symbol per step and
     * decrementing pos in place. A diagonal step emits seq1's symbol even on a mismatch, and a gap
     * step emits the symbol of the sequence that advanced, so the output holds no gap characters.
     * The recursion depth can reach len1 + len2.
     */
    private DoubleInt backTrackInner(final DoubleInt pos, final ByteBuilder symbols, final byte[] seq1, final byte[] seq2) {

        final int i = pos.n1;
        final int j = pos.n2;
        final byte p = path[i][j];

        if (i == 0 || j == 0 || p == NONE)
            return pos;

        final byte s1 = seq1[i - 1];
        final byte s2 = seq2[j - 1];

        switch (p) {
            case UP:
                symbols.prepend(s2);
                pos.n2--;
                backTrackInner(pos, symbols, seq1, seq2);
                break;
            case LEFT:
                symbols.prepend(s1);
                pos.n1--;
                backTrackInner(pos, symbols, seq1, seq2);
                break;
            case UPLEFT:
                symbols.prepend(s1);
                pos.n1--;
                pos.n2--;
                backTrackInner(pos, symbols, seq1, seq2);
                break;
            default:
                break;
        }
        return pos;
    }

    /**
     * Prints the score matrix with seq1 symbols across, seq2 symbols down and a two-digit score
     * per cell.
     */
    private void printArray(final byte[] seq1, final byte[] seq2) {
        int i;
        int j;

        System.out.print("      ");
        for (i = 0; i < seq1.length; i++) {
            System.out.print(alphabet.getSymbol(seq1[i]).getCharName() + "  ");
        }
        System.out.println();
        for (j = 0; j <= seq2.length; j++) {
            if (j > 0)
                System.out.print(alphabet.getSymbol(seq2[j - 1]).getCharName() + " ");
            else
                System.out.print("  ");
            for (i = 0; i <= seq1.length; i++) {
                System.out.printf("%02d ", array[i][j]);
            }
            System.out.println();
        }
        System.out.println();
    }

    /**
     * A fixed-capacity buffer filled mostly from the front; each prepend shifts the existing
     * bytes, so it costs time linear in the current length.
     */
    private static class ByteBuilder {
        private int len;
        private final byte[] byteArray;

        public ByteBuilder(int maxsize) {
            byteArray = new byte[maxsize];
        }

        public byte[] finish() {
            // A full buffer is returned as is, and anything shorter as a trimmed copy.
            if (len == byteArray.length)
                return byteArray;
            final byte[] b = new byte[len];
            System.arraycopy(byteArray, 0, b, 0, len);
            return b;
        }

        public void append(final byte[] b) {
            System.arraycopy(b, 0, byteArray, len, b.length);
            len += b.length;
        }

        public void prepend(byte b) {
            System.arraycopy(byteArray, 0, byteArray, 1, len);
            len++;
            byteArray[0] = b;
        }

        public void prepend(final byte[] b) {
            System.arraycopy(byteArray, 0, byteArray, b.length, len);
            System.arraycopy(b, 0, byteArray, 0, b.length);
            len += b.length;
        }

    }

}
