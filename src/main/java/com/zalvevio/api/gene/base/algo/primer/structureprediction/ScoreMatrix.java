package com.zalvevio.api.gene.base.algo.primer.structureprediction;

/**
 * Scores for base pairs in a secondary structure. A positive score means the two bases can pair;
 * zero means they cannot.
 */
public class ScoreMatrix {

    /**
     * DNA, scored by the hydrogen bonds of the Watson-Crick pairs: G-C 3, A-T 2, anything else 0.
     */
    public static final int DNA2 = 2;

    private static final String BASES = "ACGT";

    private final int[][] scores;

    public ScoreMatrix(int type) {
        if (type != DNA2) {
            throw new IllegalArgumentException("Unknown score matrix: " + type);
        }
        scores = new int[BASES.length()][BASES.length()];
        setPair('A', 'T', 2);
        setPair('C', 'G', 3);
    }

    private void setPair(char a, char b, int score) {
        scores[BASES.indexOf(a)][BASES.indexOf(b)] = score;
        scores[BASES.indexOf(b)][BASES.indexOf(a)] = score;
    }

    /**
     * @return the score of pairing the two bases; bases outside ACGT (upper case) score 0
     */
    public int getScore(char a, char b) {
        int i = BASES.indexOf(a);
        int j = BASES.indexOf(b);
        if (i < 0 || j < 0) {
            return 0;
        }
        return scores[i][j];
    }
}
