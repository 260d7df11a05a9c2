/*
 * Scores columns of one multiple alignment against columns of another as an average pairwise
 * substitution score. setSequenceA precomputes, for each column of A, the summed score-matrix rows
 * of its residues. setSequenceB caches B's residue indices, and score adds the precomputed entry
 * for each non-gap residue in a B column, then divides by the number of sequence pairs. Both
 * setters also mark columns where gaps make up at least a fifth of the entries, and either setter
 * may run first because each refreshes the pair count.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

public class AlignmentProfileScorer implements AlignmentMatrix {

    protected Alignment alignmentA = null;
    protected Alignment alignmentB = null;
    protected int[][] scoreMatrix;
    protected int[][] columnCounts;
    protected boolean[] gappyColumnsA;
    protected boolean[] gappyColumnsB;

    private int normalizer = 0;
    private int sequenceCountB = 0;
    private byte alphabetSize = 0;
    private byte[][] residueIndicesB;

    public static boolean debugMode = false;

    public AlignmentProfileScorer(int[][] scoreMatrix) {
        super();
        this.scoreMatrix = scoreMatrix;
    }

    @Override
    public void setSequenceA(Object o) {
        alignmentA = (Alignment)o;
        int l = alignmentA.getLength();
        alphabetSize = alignmentA.getSequence(0).getAlphabet().size();
        // One extra slot beyond the alphabet size holds residue indices above the alphabet, which
        // are clamped to it, so scoreMatrix needs at least alphabetSize + 1 rows and columns.
        columnCounts = new int[l][alphabetSize+1];
        gappyColumnsA = new boolean[l];
        int n = alignmentA.getSequenceCount();
        for (int i=0; i<l; i++) {
            int c = 0;
            for (int k=0; k<n; k++) {
                byte ri = alignmentA.getResidueIndexAt(k, i);
                // Negative indices are gaps; they add nothing to the column sums and are only
                // counted toward the gappy test.
                if (ri < 0) {
                    c++;
                    continue;
                }
                if (ri > alphabetSize) ri = alphabetSize;
                for (int j=0; j<=alphabetSize; j++) columnCounts[i][j] += scoreMatrix[ri][j];
            }
            // a column counts as gappy when at least a fifth of its residues are gaps
            if (c * 5 >= n) gappyColumnsA[i] = true;
        }
        updateNormalizer();
    }

    @Override
    public void setSequenceB(Object o) {
        alignmentB = (Alignment)o;
        sequenceCountB = alignmentB.getSequenceCount();
        int l = alignmentB.getLength();
        residueIndicesB = new byte[alignmentB.getLength()][];
        for (int i=0; i<l; i++)
            residueIndicesB[i] = new byte[alignmentB.getSequenceCount()];
        gappyColumnsB = new boolean[l];
        int n = alignmentB.getSequenceCount();
        for (int i=0; i<l; i++) {
            int c = 0;
            for (int k=0; k<n; k++) {
                byte ri = alignmentB.getResidueIndexAt(k, i);
                residueIndicesB[i][k] = ri;
                if (ri < 0) c++;
            }
            if (c * 5 >= n) gappyColumnsB[i] = true;
        }
        updateNormalizer();
    }

    private void updateNormalizer() {
      // Stays 0 until both alignments are set, so score must not be called before both setters
      // have run.
      if ((alignmentA != null) &&
          (alignmentB != null))
        normalizer = alignmentA.getSequenceCount() * sequenceCountB;
    }

    @Override
    public int getLengthA() {
        return alignmentA.getLength();
    }

    @Override
    public int getLengthB() {
        return alignmentB.getLength();
    }

    @Override
    public int score(int row, int column) {
        int s = 0;
        for (int k=0; k<sequenceCountB; k++) {
            byte ri = residueIndicesB[column][k];
            if (ri >= 0) {
                if (ri > alphabetSize) ri = alphabetSize;
                s += columnCounts[row][ri];
            }
        }
        // Example: two A sequences and three B sequences give a normalizer of 6, so a sum of 17
        // becomes 17 / 6 = 2.83, rounded to 3. Gap pairs add zero but still count in the divisor.
        return (int)Math.round((double)s / normalizer);
    }

    @Override
    public Object formatAlignment(int[] starti, boolean[][] paddingCharacter) {
        Alignment[] alignments = new Alignment[]{alignmentA, alignmentB};
        // Passes both alignments, with their start offsets and padding flags, to the alignment
        // factory, which builds the combined result.
        return FactoryManager.getInstance().getAlignmentFactory().createAlignment(alignments, starti, paddingCharacter);
    }

    public boolean isGappyA(int i) {
        return gappyColumnsA[i];
    }

    public boolean isGappyB(int i) {
        return gappyColumnsB[i];
    }
}
