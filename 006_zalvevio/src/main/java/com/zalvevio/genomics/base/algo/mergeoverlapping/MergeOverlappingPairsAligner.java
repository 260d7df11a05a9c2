package com.zalvevio.genomics.base.algo.mergeoverlapping;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

/**
 * Alignment class to merge overlapping pairs and build consensus sequence.
 * This is a specialized Smith-Waterman alignment which assumes that the
 * two sequences to merge overlap. If they do not, they will not align.
 * <p>
 * The best alignment is searched for only where it ends at the end of the
 * first sequence or close to the end of the second sequence, so overlaps
 * elsewhere are not found.
 * <p>
 * The constructor takes a parameter <i>numberOfMismatches</i> which is the
 * number of bases allowed after the overlap.
 */
public final class MergeOverlappingPairsAligner {

    /**
     * Score matrix and back-direction flags, sized (imax+1) x (jmax+1) and reused across calls, so
     * calls on one instance must not overlap.
     */
    public int[][] array;
    public byte[][] path;

    private static final byte NONE = 0; // nothing
    private static final byte LEFT = 1;
    private static final byte UP = 2;
    private static final byte UPLEFT = 4;
    private static final byte MAX_QUAL = 64;

    public int imax = 0;
    public int jmax = 0;
    private final int matchScore;
    private final int misMatchScore;
    private final int ambigousScore;
    private final int gapScore;
    private final int numberOfMismatches;
    private final int minScore;

    private static final Alphabet ALPHABET = AlphabetTools.getDnaAlphabet();
    private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();

    /*
     * Scoring optimized for DNA
     */
    public MergeOverlappingPairsAligner(int matchScore, int misMatchScore, int gapScore, int numberOfMismatches, int minScore) {
        this.matchScore = matchScore;
        this.misMatchScore = misMatchScore;
        this.gapScore = gapScore;
        this.numberOfMismatches = numberOfMismatches;
        this.minScore = minScore;
        this.ambigousScore = 0;
    }


    /**
     * align two sequences and return the consensus if they overlap
     *
     * @param seq1 first sequence
     * @param seq2 second sequence
     * @return the merged sequence if merging was possible or null.
     */
    public BasicSequence align(BasicSequence seq1, BasicSequence seq2) {
        return align(seq1, seq2, null);
    }

    public BasicSequence align(BasicSequence seq1, BasicSequence seq2, AlignScoresReceiver result) {

        // seq2 is reverse-complemented so that, for forward-reverse pairs, both reads run on the
        // same strand and the end of seq1 can overlap the start of seq2rc.
        BasicSequence seq2rc = FACTORY.createReverseComplement(seq2);

        // the result is only used to collect statistics,
        // it is not part of the actual merging
        DoubleInt pos = fillArray(
                getResidues(seq1),
                getResidues(seq2rc),
                result
        );

        if (pos == null) {
            return null;
        }
        // pos holds the alignment's end cell on entry, and backTrack changes it.
        BasicSequence merged = backTrack(pos, seq1, seq2rc, result);

        if (seq2rc instanceof ClcObject) {
            ((ClcObject) seq2rc).increaseUsage();
            ((ClcObject) seq2rc).decreaseUsage();
        }

        return merged;
    }

    private byte[] getResidues(BasicSequence seq) {
        byte[] symbols = seq.getSymbols();
        // Synonyms are resolved only for Sequence instances. Other BasicSequence inputs are
        // compared as getSymbols returns them.
        if (seq instanceof Sequence) {
            ALPHABET.resolveSynonyms(symbols);
        }
        return symbols;
    }

    /**
     * Fill the array.
     *
     * @param seq1 sequence 1
     * @param seq2 sequence 2
     * @return position of max score or null with score less than minimum
     */
    private DoubleInt fillArray(byte[] seq1, byte[] seq2, AlignScoresReceiver result) {

        int maxScore = 0;
        int maxScoreI = 0;
        int maxScoreJ = 0;

        // the arrays are reused between calls and only grown when needed
        if (seq1.length > imax || seq2.length > jmax) {
            imax = Math.max(imax, seq1.length);
            jmax = Math.max(jmax, seq2.length);
            // Row 0 and column 0 are never written, so they stay zero and any cell can start a
            // local alignment.
            array = new int[imax + 1][jmax + 1];
            path = new byte[imax + 1][jmax + 1];
        }

        // Band limit: cells where j is ahead of i by ijCutoff or more are skipped. For example,
        // numberOfMismatches 2 gives ijCutoff 5, so for i = 0 only j from 0 to 4 is filled.
        int ijCutoff = numberOfMismatches * 2 + 1;

        for (int i = 0; i < seq1.length; i++) {

            for (int j = 0; j < seq2.length && j - i < ijCutoff; j++) {

                // Mismatches in the first numberOfMismatches rows or columns cost nothing, so a
                // few bad bases at the start of either read do not block an alignment starting
                // there.
                int currentMismatchCost = i >= numberOfMismatches && j >= numberOfMismatches ? misMatchScore : 0;

                // score is (going from upper left: diagonal, from above: gap, from left: gap
                int score1;
                // Symbol indices 0 to 3 are treated as plain bases, and only these score a match.
                if (seq1[i] == seq2[j] && seq1[i] < 4 && seq2[j] < 4) {
                    score1 = array[i][j] + matchScore;

                } else if (seq1[i] <= 3 && seq2[j] <= 3) { // a mismatch
                    score1 = array[i][j] + currentMismatchCost;

                } else if (ALPHABET.couldBeIdentical(seq1[i], seq2[j])) {
                    // Ambiguous symbols that could stand for the same base score 0, neither
                    // rewarded nor penalised.
                    score1 = array[i][j] + ambigousScore;

                } else {
                    score1 = array[i][j] + currentMismatchCost;
                }

                int score2 = array[i][j + 1] + gapScore;
                int score3 = array[i + 1][j] + gapScore;
                // Clamped at 0 as in Smith-Waterman, so a poor prefix never pulls a later
                // alignment below a fresh start.
                int bestScore = Math.max(0, Math.max(score1, Math.max(score2, score3)));
                /*
                 * Now check which scores are best and set the back-directions
                 */
                byte p = NONE;
                // Ties set more than one bit, so a path cell can hold several direction flags at
                // once.
                if (bestScore == score1) {
                    p |= UPLEFT;
                }
                if (bestScore == score2) {
                    p |= LEFT;
                }
                if (bestScore == score3) {
                    p |= UP;
                }
                array[i + 1][j + 1] = bestScore;
                path[i + 1][j + 1] = p;
            }

        }

        /*
         * Find the max end point at the end of seq1, then near the end of seq2
         */
        maxScore = -1;
        // maxScore starts at -1, so the first cell is always taken. The last row is scanned with
        // >=, so on ties the largest j wins.
        int i = seq1.length;
        for (int j = 0; j <= seq2.length; j++) {
            if (array[i][j] >= maxScore) {
                maxScore = array[i][j];
                maxScoreI = i;
                maxScoreJ = j;
            }
        }
        // Then the last column is scanned, only for the last numberOfMismatches rows. Strict >
        // keeps the row result on ties. For example, length 150 with numberOfMismatches 5 checks i
        // = 150 down to 146.
        int j = seq2.length;
        int n = Math.max(seq1.length - numberOfMismatches, -1);
        for (i = seq1.length; i > n; i--) {
            if (array[i][j] > maxScore) {
                maxScore = array[i][j];
                maxScoreI = i;
                maxScoreJ = j;
            }
        }

        // The score is reported before the minScore check, so rejected pairs are counted in the
        // statistics too.
        if (result != null) {
            result.addScore(maxScore);
        }

        if (maxScore < minScore) {
            return null;
        }

        return new DoubleInt(maxScoreI, maxScoreJ);
    }

    /**
     * expect the input to be in forward-reverse (regular reverse-complement)
     */
    public BasicSequence backTrack(DoubleInt pos, BasicSequence seq1, BasicSequence seq2rc, AlignScoresReceiver result) {

        int len1 = seq1.getLength();
        int len2 = seq2rc.getLength();

        // The numbers are inverted because the merged sequence is built
        // by prepending and appending
        int alignmentStartSeq2 = len2 - pos.n2;
        // Captured before backTrackInner moves pos back to the alignment start.
        int alignmentEndSeq1 = pos.n1;
        if (result != null) {
            result.addSequence2Pos(alignmentStartSeq2);
        }

        // End column in seq2rc. Bases from here to len2 become the tail of the merged read.
        int j = pos.n2;

        // len1 + len2 bounds the merged length: the seq1 prefix, the overlap and the seq2rc tail
        // never exceed both reads together.
        MergeOverlappingPairsByteBuilder newSymbols = new MergeOverlappingPairsByteBuilder(len1 + len2);
        MergeOverlappingPairsByteBuilder quals;
        // Qualities are built only when both reads have them. Otherwise every quality read in
        // backTrackInner is 0.
        if (TraceDataTools.hasQualityScores(seq1) && TraceDataTools.hasQualityScores(seq2rc)) {
            quals = new MergeOverlappingPairsByteBuilder(len1 + len2);
        } else {
            quals = null;
        }

        backTrackInner(pos, newSymbols, quals, seq1, seq2rc);

        int alignmentStartSeq1 = pos.n1;
        int alignmentEndSeq2 = len2 - pos.n2;
        if (result != null) {
            result.addSequence1Pos(alignmentStartSeq1);
        }

        // The overlap must end within numberOfMismatches of the end of seq1 and start within
        // numberOfMismatches of the start of seq2rc. For example, len1 150, numberOfMismatches 5
        // and an alignment ending at 144 gives 144 + 5 < 150, so no merge.
        if (alignmentEndSeq1 + numberOfMismatches < len1 || alignmentEndSeq2 + numberOfMismatches < len2) {
            return null;
        }
        // we now know how much sequence is before alignment1 and how much sequence
        // is after j so build the final sequence...
        // prepend the portion of seq1 preceding n1:
        newSymbols.prepend(seq1.getSymbols(0, alignmentStartSeq1));

        // postpend.. what is left of seq2 after j.
        newSymbols.append(seq2rc.getSymbols(j, len2));

        BasicSequence bs = FACTORY.createBasicSequence(MergeOverlappingPairsNamingTools.createName(seq1, seq2rc), newSymbols.finish(), AlphabetTools.DNATYPE);

        if (quals != null) {
            // same thing with the seq1, what ever there is in front of n1
            quals.prepend(TraceDataTools.getAllQualityScores(seq1), 0, alignmentStartSeq1);
            // and what ever is behind j.

            quals.append(TraceDataTools.getAllQualityScores(seq2rc), j, len2);
            QualityScores qs = new QualityScores(quals.finish());
            TraceDataTools.addQualityScores(bs, qs);
        }

        return bs;

    }

    /**
     * Walks back one cell per call, prepending consensus bases, and leaves pos at the alignment
     * start. Recursion depth equals the alignment length. It stops at row 0, column 0 or a cell
     * with no direction.
     */
    private DoubleInt backTrackInner(DoubleInt pos, MergeOverlappingPairsByteBuilder symbols, MergeOverlappingPairsByteBuilder quals, BasicSequence seq1, BasicSequence seq2rc) {

        int i = pos.n1;
        int j = pos.n2;
        byte p = path[i][j];

        if (i == 0 || j == 0 || p == NONE) {
            return pos;
        }

        byte s1 = seq1.getSymbolIndexAt(i - 1);
        byte s2 = seq2rc.getSymbolIndexAt(j - 1);
        byte q1, q1a, q1b, q2a, q2b;

        switch (p) {

            case UPLEFT:
                q1 = quals == null ? 0 : TraceDataTools.getQualityScore(seq1, (i - 1));
                q2a = quals == null ? 0 : TraceDataTools.getQualityScore(seq2rc, (j - 1));

                byte q;
                byte s;

                // OK so the sequences match...
                if (s1 == s2) {
                    s = s1;
                    // Agreeing bases add their qualities, capped at MAX_QUAL: 30 + 20 gives 50,
                    // and 40 + 35 gives 64.
                    q = (q1 + q2a) > MAX_QUAL ? MAX_QUAL : (byte) (q1 + q2a);
                } else {
                    // Disagreeing bases keep the better-quality base with the quality difference,
                    // e.g. 30 against 20 gives the seq1 base at 10. Equal qualities give the IUPAC
                    // consensus with quality 0.
                    q = (byte) (q1 > q2a ? q1 - q2a : q2a - q1);

                    if (q1 == q2a) {
                        // equal qualities: use the IUPAC consensus of both bases
                        s = AlphabetTools.getDnaAlphabet().getConsensus(s1, s2);
                    } else if (q1 > q2a) {
                        s = s1;
                    } else {
                        s = s2;
                        // q is already correct.
                    }
                }
                symbols.prepend(s);
                if (quals != null) {
                    // and update the quality
                    quals.prepend(q);
                }
                pos.n1--;
                pos.n2--;
                backTrackInner(pos, symbols, quals, seq1, seq2rc);
                break;


            // Gap in seq1: the seq2rc base is kept only if its doubled quality beats seq1's
            // two-base window. Without qualities both sides are 0 and the base is dropped.
            case UP:

                /*
                 * Because we might be overlapping on seq1 we need to look ahead on
                 * seq1 by calculating its quality across a window of 2:
                 */
                q1a = quals == null ? 0 : TraceDataTools.getQualityScore(seq1, (i - 1));
                if (i == seq1.getLength()) {
                    q1b = q1a; // this might be problematic?
                } else {
                    q1b = quals == null ? 0 : TraceDataTools.getQualityScore(seq1, (i));
                }
                q2a = quals == null ? 0 : TraceDataTools.getQualityScore(seq2rc, (j - 1));

                // just pick the end-point.
                if (q1a + q1b < q2a + q2a) { // q2a doubled to compare with the window of 2
                    symbols.prepend(s2);
                    if (quals != null) {
                        quals.prepend(q2a);
                    }
                }

                pos.n2--;
                backTrackInner(pos, symbols, quals, seq1, seq2rc);
                break;

            // Gap in seq2rc, mirrored: the seq1 base is kept only if its doubled quality beats
            // seq2rc's window. Without qualities it is dropped.
            case LEFT:
                q1 = quals == null ? 0 : TraceDataTools.getQualityScore(seq1, (i - 1));
                q2a = quals == null ? 0 : TraceDataTools.getQualityScore(seq2rc, (j - 1));
                if (j == seq2rc.getLength()) {
                    q2b = q2a; // this might be problematic?
                } else {
                    q2b = quals == null ? 0 : TraceDataTools.getQualityScore(seq2rc, (j));
                }
                if (q2a + q2b < q1 + q1) { // q1 doubled to compare with the window of 2
                    symbols.prepend(s1);
                    if (quals != null) {
                        quals.prepend(q1);
                    }
                }

                pos.n1--;
                backTrackInner(pos, symbols, quals, seq1, seq2rc);
                break;
        }

        return pos;
    }

    private void printArray(byte[] seq1, byte[] seq2) {

        System.out.print("      ");
        for (int i = 0; i < seq1.length; i++) {
            System.out.print(ALPHABET.getSymbol(seq1[i]).getCharName() + "  ");
        }
        System.out.println();
        for (int j = 0; j <= seq2.length; j++) {

            if (j > 0) {
                System.out.print(ALPHABET.getSymbol(seq2[j - 1]).getCharName() + " ");
            } else {
                System.out.print("  ");
            }

            for (int i = 0; i <= seq1.length; i++) {
                System.out.printf("%02d ", array[i][j]);
            }
            System.out.println();
        }
        System.out.println();
    }


    /**
     * Receives statistics only. Nothing passed here affects the merged sequence.
     */
    public interface AlignScoresReceiver {
        void addSequence1Pos(int position);

        void addSequence2Pos(int position);

        void addScore(int score);
    }
}
