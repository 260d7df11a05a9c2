/*
 * Scores a column of the first alignment against a column of the second by the best single residue
 * pairing rather than an average. setSequenceOne must run first, because it builds a table that
 * getScore reads. For each column of the first alignment and each alphabet symbol, the table holds
 * the highest matrix score that any residue of that column reaches against the symbol. getScore
 * then looks up each residue of the second alignment's column in that table and keeps the maximum.
 */
package com.zalvevio.base.algo.alignment.pairwise.matcher;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.util.Arrays;

public class BestAlignmentMatcher implements Matcher {

    protected Alignment alignment1;
    protected Alignment alignment2;
    protected int[][] scoreMatrix;
    protected int[][] scores;

    public BestAlignmentMatcher(int[][] scoreMatrix) {
        this.scoreMatrix = scoreMatrix;
        alignment1 = alignment2 = null;

    }

    public void setSequenceOne(Object o1) {
        this.alignment1 = (Alignment) o1;
        int length = this.alignment1.getLength();
        Alphabet alpha = this.alignment1.getSequence(0).getAlphabet();
        byte alphaSize = alpha.size();
        // The extra column at index alphaSize catches gaps and out-of-range symbols and is fixed
        // at 0. The other columns start at Integer.MIN_VALUE, so a column with no residues keeps
        // MIN_VALUE for every real symbol.
        scores = new int[length][alphaSize + 1];

        for (int i = 0; i < length; i++) {
            Arrays.fill(scores[i], Integer.MIN_VALUE);
            scores[i][alphaSize] = 0;
        }

        int numSeq = this.alignment1.getSequenceCount();

        for (int i = 0; i < length; i++) {
            int[] index = this.alignment1.getSequencePositions(i);

            for (int j = 0; j < numSeq; j++) {
                if (index[j] < 0)
                    continue;   // gap in seq
                byte symbol = this.alignment1.getSequence(j).getSymbolIndexAt(index[j]);
                symbol = alpha.getSynonym(symbol);

                if (symbol > alphaSize)
                    symbol = alphaSize;

                // Example: if column i holds A and C, scores[i][G] ends as the larger of
                // scoreMatrix[A][G] and scoreMatrix[C][G].
                for (int k = 0; k < alphaSize; k++) {
                    if (scores[i][k] < scoreMatrix[symbol][k])
                        scores[i][k] = scoreMatrix[symbol][k];
                }
            }
        }
    }

    public void setSequenceTwo(Object o2) {
        this.alignment2 = (Alignment) o2;
    }

    public int getLengthOne() {
        return this.alignment1.getLength();
    }

    public int getLengthTwo() {
        return this.alignment2.getLength();
    }

    public int getScore(int x, int y) {
        int[] index2 = this.alignment2.getSequencePositions(y);
        Alphabet alpha = this.alignment2.getSequence(0).getAlphabet();
        byte alphaSize = alpha.size();
        // When every sequence has a gap at column y, no residue is scored and Integer.MIN_VALUE is
        // returned.
        int best = Integer.MIN_VALUE;

        for (int j = 0; j < index2.length; j++) {
            if (index2[j] < 0)
                continue; // gap
            byte symbol = this.alignment2.getSequence(j).getSymbolIndexAt(index2[j]);
            symbol = alpha.getSynonym(symbol);

            if (symbol > alphaSize)
                symbol = alphaSize;

            int score = scores[x][symbol];

            if (score > best)
                best = score;
        }

        return best;
    }

    public Object getAlignment(int[] sp, boolean[][] r) {
        return FactoryManager.getInstance().getAlignmentFactory().createAlignment(new Alignment[]{this.alignment1, this.alignment2}, sp, r);
    }

}
