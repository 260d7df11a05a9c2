/*
 * Scores a column of one alignment against a column of another by the mean pairwise score, rounded
 * to the nearest integer, without looping over every residue pair at scoring time. setSequenceOne
 * sums, for each column of the first alignment, the matrix row of each residue. setSequenceTwo
 * caches the second alignment's residue indices. Both setters also flag columns whose counted gaps
 * reach a fifth of the sequences. updateData fills in the pair count once both alignments are set,
 * so both setters must run before getScore.
 */
package com.zalvevio.base.algo.alignment.pairwise.matcher;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public class NewAveragePairwiseAlignmentMatcher implements Matcher {
    // a position is marked as having a non-free gap when at least 1/5 of the sequences have a counted gap there
    private static final int GAP_FACTOR = 5;
    protected Alignment alignment1 = null;
    protected Alignment alignment2 = null;
    protected int[][] scoresMatrix;
    protected int[][] scores;
    /**
     * A value of -1 makes every gap count toward the column flags; otherwise it gives the width of
     * the end regions that the two setters test.
     */
    private final int maxEndGap;
    protected boolean[] hasNotFreeGap1;
    protected boolean[] hasNotFreeGap2;

    private int countProduct = 0;

    private int count2 = 0;

    /**
     * Taken from the first alignment's alphabet, and also used in getScore to cap the second
     * alignment's residue indices.
     */
    private byte alphaSize = 0;

    private byte symbols2[][];

    public NewAveragePairwiseAlignmentMatcher(int[][] scoreMatrix, int maxEndGap) {
        this.scoresMatrix = scoreMatrix;
        this.maxEndGap = maxEndGap;
    }

    public void setSequenceOne(Object o1) {
        alignment1 = (Alignment) o1;
        int length = alignment1.getLength();
        Alphabet alpha = alignment1.getSequence(0).getAlphabet();
        alphaSize = alpha.size();
        scores = new int[length][alphaSize + 1];
        hasNotFreeGap1 = new boolean[length];
        int numSeq = alignment1.getSequenceCount();
        int[] symbolCount = new int[numSeq];
        for (int i = 0; i < length; i++) {
            int gapCount = 0;
            for (int j = 0; j < numSeq; j++) {
                byte symbol = alignment1.getResidueIndexAt(j, i);
                if (symbol < 0) {
                    int seqLength = alignment1.getSequence(j).getLength();
                    // symbolCount[j] is the number of residues sequence j has in earlier columns,
                    // so the middle test counts a gap lying after its first residue and before its
                    // last. In this setter, gaps within maxEndGap of either end are counted as
                    // well.
                    if ((maxEndGap == -1) || (symbolCount[j] > 0 && symbolCount[j] < seqLength) || i < maxEndGap || i >= length - maxEndGap) {
                        gapCount++;
                    }
                } else {
                    symbolCount[j]++;
                    if (symbol > alphaSize)
                        symbol = alphaSize;
                    // Gaps add nothing here, so a gap in the first alignment scores 0 against
                    // every symbol while still counting in the divisor.
                    for (int k = 0; k <= alphaSize; k++) {
                        scores[i][k] += scoresMatrix[symbol][k];
                    }
                }
            }

            // Example: with 10 sequences, 2 counted gaps give 10 >= 10 and flag the column.
            if (gapCount * GAP_FACTOR >= numSeq) {
                hasNotFreeGap1[i] = true;
            }
        }
        updateData();
    }

    public void setSequenceTwo(Object o2) {
        alignment2 = (Alignment) o2;
        count2 = alignment2.getSequenceCount();
        int length = alignment2.getLength();
        symbols2 = new byte[alignment2.getLength()][];
        for (int i = 0; i < length; i++) {
            symbols2[i] = new byte[alignment2.getSequenceCount()];
        }
        hasNotFreeGap2 = new boolean[length];
        int numSeq = alignment2.getSequenceCount();
        int[] symbolCount = new int[numSeq];
        for (int i = 0; i < length; i++) {
            int gapCount = 0;
            for (int j = 0; j < numSeq; j++) {
                byte symbol = alignment2.getResidueIndexAt(j, i);
                symbols2[i][j] = symbol;
                if (symbol < 0) {
                    int seqLength = alignment2.getSequence(j).getLength();
                    // Unlike the first setter, a gap here counts only if it lies inside the
                    // sequence and also outside both end regions.
                    if ((maxEndGap == -1) || (symbolCount[j] > 0 && symbolCount[j] < seqLength && i >= maxEndGap && i < length - maxEndGap)) {
                        gapCount++;
                    }
                } else {
                    symbolCount[j]++;
                }
            }
            if (gapCount * GAP_FACTOR >= numSeq) {
                hasNotFreeGap2[i] = true;
            }
        }
        updateData();
    }

    private void updateData() {
        if (this.alignment1 != null && this.alignment2 != null) {
            this.countProduct = this.alignment1.getSequenceCount() * count2;
        }

    }

    public int getLengthOne() {
        return alignment1.getLength();
    }

    public int getLengthTwo() {

        return alignment2.getLength();
    }

    public int getScore(int x, int y) {

        int average = 0;

        for (int j = 0; j < count2; j++) {
            byte symbol2 = symbols2[y][j];
            if (symbol2 < 0)
                continue; // gap
            if (symbol2 > alphaSize)
                symbol2 = alphaSize;
            average += scores[x][symbol2];
        }
        // Example: a total of 9 over 6 pairs gives 1.5, which rounds to 2; -7 over 6 gives -1.17,
        // which rounds to -1.
        average = (int) Math.round(average / ((double) countProduct));
        return average;
    }

    public Object getAlignment(int[] startPositions, boolean[][] residues) {
        return FactoryManager.getInstance().getAlignmentFactory().createAlignment(new Alignment[]{alignment1, alignment2}, startPositions, residues);
    }

    public boolean hasNotFreeGap1(int pos) {
        return hasNotFreeGap1[pos];
    }

    public boolean hasNotFreeGap2(int pos) {
        return hasNotFreeGap2[pos];
    }
}
