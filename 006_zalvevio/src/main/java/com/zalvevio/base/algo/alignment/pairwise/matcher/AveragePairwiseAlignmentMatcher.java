/*
 * Scores one column of a multiple alignment against one column of another by averaging the score
 * matrix over every pairing of a residue from the first column with a residue from the second. The
 * setters only store the two alignments, so getScore reads the residues again on each call.
 * getAlignment hands both alignments to the session's alignment factory, together with the
 * aligner's start positions and residue flags.
 */
package com.zalvevio.base.algo.alignment.pairwise.matcher;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public class AveragePairwiseAlignmentMatcher implements Matcher {

    protected Alignment alignment1 = null;
    protected Alignment alignment2 = null;
    protected int[][] scoresMatrix;

    public AveragePairwiseAlignmentMatcher(int[][] scoreMatrix) {
        scoresMatrix = scoreMatrix;
    }

    public void setSequenceOne(Object sequence) {
        alignment1 = (Alignment) sequence;
    }

    public void setSequenceTwo(Object sequence) {

        alignment2 = (Alignment) sequence;

    }

    public int getLengthOne() {
        return alignment1.getLength();
    }

    public int getLengthTwo() {

        return alignment2.getLength();
    }

    public int getScore(int x, int y) {

        int[] index1 = alignment1.getSequencePositions(x);
        int[] index2 = alignment2.getSequencePositions(y);
        // The alphabet of the second alignment's first sequence maps residues from both
        // alignments. Gaps and symbols above its size all become index alphaSize, so the matrix
        // needs alphaSize + 1 rows and columns.
        Alphabet alpha = alignment2.getSequence(0).getAlphabet();
        byte alphaSize = alpha.size();
        int average = 0;
        for (int i = 0; i < index1.length; i++) {

            byte symbol1 = alphaSize;

            if (index1[i] >= 0) {
                symbol1 = alignment1.getSequence(i).getSymbolIndexAt(index1[i]);
                symbol1 = alpha.getSynonym(symbol1);
                if (symbol1 > alphaSize)
                    symbol1 = alphaSize;
            }

            for (int j = 0; j < index2.length; j++) {
                byte symbol2 = alphaSize;

                if (index2[j] >= 0) {
                    symbol2 = alignment2.getSequence(j).getSymbolIndexAt(index2[j]);
                    symbol2 = alpha.getSynonym(symbol2);
                    if (symbol2 > alphaSize)
                        symbol2 = alphaSize;
                }
                average += scoresMatrix[symbol1][symbol2];
            }
        }

        // Integer division truncates toward zero. For example, 2 by 3 sequences give 6 pairs, and
        // a total of -7 yields -1.
        average /= index1.length * index2.length;

        return average;

    }

    public Object getAlignment(int[] startPositions, boolean[][] residues) {
        return FactoryManager.getInstance().getAlignmentFactory().createAlignment(new Alignment[]{alignment1, alignment2}, startPositions, residues);
    }

}
