/*
 * Aligns two DNA byte sequences to find a suffix of seq1 that overlaps a prefix of seq2, then
 * joins them into one sequence. Codes 0-3 are concrete bases, and higher codes are compared with
 * the DNA alphabet's couldBeIdentical. align first runs fillArray, a banded local-alignment fill
 * whose best end cell must lie on the last row or near the bottom of the last column. backTrack
 * then walks the recorded marks back to the alignment start and adds the unaligned flanks of both
 * sequences. The score and mark matrices are public instance fields that are reused and only ever
 * grown, so every call on one instance works in the same buffers.
 */
package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public final class BreakPointOverlappingBreakPointAligner {

    public static interface AlignScoresReceiver
    {
        public void addScore(int score);
        public void addSequence1Pos(int ipos);
        public void addSequence2Pos(int jpos);
    }


    /**
     * Score matrix indexed [i][j] by prefix lengths of seq1 and seq2. Row 0 and column 0 are never
     * written, so they stay zero even when the matrix is reused.
     */
    public int[][] array;
    /**
     * Direction mark per cell, written by fillArray and read by backTrackInner.
     */
    public byte[][] path;
    /**
     * Largest seq1 and seq2 lengths seen so far; both matrices are sized imax+1 by jmax+1.
     */
    public int imax = 0;
    public int jmax = 0;

    private final int matchScore;
    private final int misMatchScore;
    private final int ambigousScore;
    private final int gapScore;
    private final int numberOfMismatches;
    private final int minScore;
    /**
     * Per-position score that a near-perfect overlap must beat, worth 90% matches and 10%
     * mismatches; for example, match 1 and mismatch -4 give 0.5.
     */
    private final double maxScoreFraction;

    /**
     * In backtracking, LEFT steps back one base of seq1, UP steps back one base of seq2, UPLEFT
     * steps back in both, and NONE stops.
     */
    private static final byte NONE=0;
    private static final byte LEFT=1;
    private static final byte UP=2;
    private static final byte UPLEFT=4;
    private final Alphabet alphabet = AlphabetTools.getDnaAlphabet();

    public BreakPointOverlappingBreakPointAligner(int matchScore, int misMatchScore, int gapScore,
                                                   int numberOfMismatches, int minScore)
    {
        this.matchScore = matchScore;
        this.misMatchScore = misMatchScore;
        this.gapScore = gapScore;
        this.numberOfMismatches = numberOfMismatches;
        this.minScore = minScore;
        this.maxScoreFraction = 0.9*matchScore + 0.1*misMatchScore;
        this.ambigousScore = 0;
    }

    public byte[] align(byte[] seq1, byte[] seq2)
    {
        // A null end point means no end cell cleared the thresholds, so no joined sequence exists.
        DoubleInt endPoint = fillArray(seq1, seq2);
        if (endPoint == null)
            return null;

        byte[] alignment = backTrack(endPoint, seq1, seq2);
        return alignment;
    }

    private DoubleInt fillArray(byte[] seq1, byte[] seq2)
    {
        int maxPath=0;
        int maxPathI=0,maxPathJ=0;  // max score location
        

        // The matrices only grow; shorter inputs reuse the larger ones, and only the cells inside
        // this pair's band are rewritten.
        if (seq1.length > imax || seq2.length > jmax)
        {
            imax = Math.max(imax, seq1.length);
            jmax = Math.max(jmax, seq2.length);
            array = new int[imax+1][jmax+1];
            path = new byte[imax+1][jmax+1];
        }


        // Fill array with alignment scores and fill path array with which cell has provided the score
        int maxShift = 2*numberOfMismatches+1;
        // The band keeps j below i + 2*numberOfMismatches + 1, so seq2 may run ahead of seq1 only
        // by that much but may lag by any amount; for example, numberOfMismatches 2 allows j up to
        // i+4.
        for (int i=0; i<seq1.length; i++) {
            for (int j=0; j<seq2.length && (j-i) < maxShift;j++)
            {
                // mismatch penalty, not applied within the first numberOfMismatches positions
                int maxReverseMismatches = i<numberOfMismatches || j<numberOfMismatches ? 0 : misMatchScore;

                int diag;
                // Equal concrete bases score a match and two different concrete bases score a
                // mismatch. A pair that involves a higher code scores 0 when the alphabet says the
                // two could be the same base, and otherwise scores a mismatch.
                if (seq1[i]==seq2[j] && seq1[i]<4 && seq2[j]<4)
                    diag=array[i][j]+matchScore;  // diagonal
                else if (seq1[i] <= 3 && seq2[j] <= 3)
                    diag=array[i][j]+maxReverseMismatches;
                else if (alphabet.couldBeIdentical(seq1[i], seq2[j]))
                    diag=array[i][j]+ambigousScore;  // diagonal
                else
                    diag=array[i][j]+maxReverseMismatches;

                // up comes from the previous seq1 base at the same j, and left from the previous
                // seq2 base at the same i; each pays the gap score.
                int up = array[i][j+1]+gapScore;
                int left = array[i+1][j]+gapScore;
                int max=Math.max(diag, Math.max(up, left));
                // Clamping at zero makes the alignment local. A cell clamped to 0 where no
                // candidate equals 0 keeps the mark NONE, so a backtrack ends there.
                max = Math.max(0, max);
                int mark=NONE;
                // On ties the diagonal wins, then the step back in seq1.
                if (max==diag)
                    mark = UPLEFT;
                else if (max==up)
                    mark = LEFT;
                else if (max==left)
                    mark = UP;
                array[i+1][j+1]=max;
                path[i+1][j+1]=(byte)mark;
            }
        }

        //finde maxPath
        int maxSoFar = -1;
        // Only the last row, where all of seq1 is consumed, is scanned here, and >= lets a later
        // column win a tie. A cell must also beat maxScoreFraction*j + gapScore; with fraction 0.5
        // and gap -2, an end at j=20 needs more than 8.
        for (int i = seq1.length; i<= seq1.length; i++) {
            for (int j=0; j<=seq2.length; j++)
            {
                if (array[i][j] >= maxSoFar && array[i][j]>(maxScoreFraction*j+gapScore))
                {
                    maxSoFar = array[i][j];
                    maxPathI = i;
                    maxPathJ = j;
                }
            }
        }

        // Then the last column is scanned, where all of seq2 is consumed, but only the
        // numberOfMismatches rows ending at seq1.length. The strict > lets the last-row result
        // keep ties.
        for (int j = seq2.length; j<= seq2.length; j++) {
            for (int i=seq1.length; i> seq1.length - numberOfMismatches; i--)
            {
                if (array[i][j] > maxSoFar && array[i][j]>(maxScoreFraction*i+gapScore))
                {
                    maxSoFar = array[i][j];
                    maxPathI = i;
                    maxPathJ = j;
                }
            }
        }

        // maxSoFar is still -1 when no cell qualified.
        if (maxSoFar < minScore)
            return null;

        return new DoubleInt(maxPathI, maxPathJ);
    }

    /**
     * @return the sequence formed by joining seq1 and seq2 along the alignment, or null if the two sequences
     * do not form an overlapping breakpoint
     */
    public byte[] backTrack(final DoubleInt endPoint, byte[] seq1, byte[] seq2)
    {
        int seq1l=seq1.length;
        int seq2l=seq2.length;
        
        int maxPathI = endPoint.n1;
        int maxPathJ = endPoint.n2;

        final BreakPointOverlappingBreakPointAligner.ByteBuilder alignment = new ByteBuilder(seq1l + seq2l);
        // backTrackInner moves endPoint itself, so backtrackEnd is the same object and now holds
        // the start cell; maxPathI and maxPathJ were read before this call.
        DoubleInt backtrackEnd = backTrackInner(endPoint, alignment, seq1, seq2);

        int shift2 = seq2l-backtrackEnd.n2;

            // verifies that seq2 can be appended after reaching end of seq1
        if (maxPathI+this.numberOfMismatches < seq1l || shift2+this.numberOfMismatches < seq2l)
            return null;

        // The result is seq1 up to the start row, then the aligned bases, then seq2 from the end
        // column on. Its length is at most seq1l+seq2l, which is the builder's capacity.
        alignment.prepend(ArrayTools.getSubArray(seq1, 0, backtrackEnd.n1));
        alignment.append(ArrayTools.getSubArray(seq2, maxPathJ, seq2l));

        return alignment.finish();
    }

    /**
     * Follows the path back from pos, prepending the aligned bases to the builder.
     * @return pos, moved to the start of the alignment
     */
    private DoubleInt backTrackInner(DoubleInt pos, ByteBuilder alignment, byte[] seq1, byte[] seq2)
    {
        int i, j;
        byte mark;
        
        
        i=pos.n1;
        j=pos.n2;
        
        // Recurses once per aligned step, so stack depth grows with the alignment length.
        mark = path[i][j];
        if (i==0 || j==0 || mark==NONE) {
            return pos;
        }

        byte a=seq1[i-1];
        byte b=seq2[j-1];
        // A diagonal step keeps the seq1 base even for a mismatch or an ambiguous code; a gap step
        // keeps the base of the sequence it steps through.
        switch(mark)
        {
            case LEFT:
                alignment.prepend(a);
                pos.n1--;
                backTrackInner(pos,alignment,seq1,seq2);
                break;
            case UP:
                alignment.prepend(b);
                pos.n2--;
                backTrackInner(pos,alignment,seq1,seq2);
                break;
            case UPLEFT:
                alignment.prepend(a);
                pos.n1--;
                pos.n2--;
                backTrackInner(pos,alignment,seq1,seq2);
                break;
            case NONE:
                return pos;
        }
        return pos;
    }

    /**
     * Prints the score matrix transposed, with one column per seq1 base and one row per seq2 base,
     * each value in two digits.
     */
    private void printArray(byte[]seq1, byte[]seq2)
    {
        System.out.print("      ");
        for (int i=0;i<seq1.length;i++)
            System.out.print(alphabet.getSymbol(seq1[i]).getCharName()+"  ");
        System.out.println();
        for (int y=0;y<=seq2.length;y++)
        {
            if (y>0)
                System.out.print(alphabet.getSymbol(seq2[y-1]).getCharName()+" ");
            else
                System.out.print("  ");

            for (int x=0;x<=seq1.length;x++)
                System.out.printf("%02d ", array[x][y]);
            System.out.println();
        }
        System.out.println();
    }

    /**
     * Fixed-capacity byte buffer that is filled from the front. Each prepend shifts all existing
     * bytes, and no capacity check is made, so maxLength must cover the final length.
     */
    private static class ByteBuilder
    {
        private int length;
        private final byte[] byteArray;

        public ByteBuilder(int maxLength)
        {
            this.byteArray = new byte[maxLength];
        }

        public byte[] finish()
        {
            // When the buffer is exactly full, the backing array itself is returned instead of a
            // copy.
            if (this.length == this.byteArray.length)
                return this.byteArray;

            byte[] array = new byte[this.length];
            System.arraycopy(this.byteArray, 0, array, 0, this.length);
            return array;
        }

        public void append(byte[] array)
        {
            System.arraycopy(array, 0, this.byteArray, this.length, array.length);
            this.length += array.length;
        }

        public void prepend(byte a)
        {
            System.arraycopy(this.byteArray, 0, this.byteArray, 1, this.length);
            this.length++;
            this.byteArray[0] = a;
        }

        public void prepend(byte[] array)
        {
            System.arraycopy(this.byteArray, 0, this.byteArray, array.length, this.length);
            System.arraycopy(array, 0, this.byteArray, 0, array.length);
            this.length += array.length;
        }
    }
}
