/*
 * Aligns two single sequences. Each is turned into alphabet symbol indices with synonyms resolved,
 * and getScore reads the score matrix at the two indices. getAlignment passes both sequences, with
 * the aligner's start positions and residue flags, to the session's alignment factory.
 */
package com.zalvevio.base.algo.alignment.pairwise.matcher;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public class SequenceMatcher implements Matcher {

    protected Sequence sequence1 = null;
    protected Sequence sequence2 = null;
    protected int[][] scoreMatrix;

    protected byte[] symbol1 = null;
    protected byte[] symbol2 = null;

    public SequenceMatcher(int[][] scoreMatrix) {

        this.scoreMatrix = scoreMatrix;

    }


    public void setSequenceOne(Object o1) {
        sequence1 = (Sequence) o1;
        symbol1 = getBytes(sequence1);

    }

    public void setSequenceTwo(Object o2) {
        sequence2 = (Sequence) o2;
        symbol2 = getBytes(sequence2);
    }

    private byte[] getBytes(Sequence s1) {

        Alphabet alpha = s1.getAlphabet();
        byte maxSym = alpha.size();
        byte[] bytes = s1.getSymbols();
        alpha.resolveSynonyms(bytes);

        // Negative or too large indices become the alphabet size, so the matrix needs size + 1
        // rows and columns. Each sequence is mapped with its own alphabet.
        for (int i = 0; i < bytes.length; i++)
            if (bytes[i] < 0 || bytes[i] > maxSym) bytes[i] = maxSym;

        return bytes;
    }

    public int getLengthOne() {
        return symbol1.length;
    }

    public int getLengthTwo() {
        return symbol2.length;
    }

    public int getScore(int x, int y) {
        return scoreMatrix[symbol1[x]][symbol2[y]];
    }

    public Object getAlignment(int[] sp, boolean[][] r) {
        return FactoryManager.getInstance().getAlignmentFactory().createAlignment(new Sequence[]{sequence1, sequence2}, sp, r);
    }

}
