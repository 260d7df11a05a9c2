/*
 * Scores each residue of a protein sequence from its neighbourhood. calc resolves every symbol to
 * a protein alphabet index and hands the indices to bla. bla remaps them through a fixed table,
 * puts each position in one of three classes by its two neighbours, and sums a weighted
 * seven-residue window of per-class values. calc then converts the scores to floats and updates
 * the max and min fields that getMax and getMin return. It also fills the unscored zero entries
 * with the smallest positive score.
 */
package com.zalvevio.api.clc.protein;

import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class ChainFlexibilityCalculator {

    /**
     * Indexed by protein alphabet symbol; the result indexes the bnorm arrays, and bla treats
     * results of 10 or more as the neighbour condition that sets the class.
     */
    private final byte[] toFortranIndices = new byte[]{10, 17, 4, 5, 16, 2, 12, 15, 0, 11, 19, 8, 3, 6, 9, 1, 7, 13, 18, 14};
    private final double[] bnorm0 = {1.093, 1.169, 1.142, 1.055, 1.033, 1.094, 1.165, 1.073, 1.117, 1.038, 1.041, 0.967, 0.982, 0.982, 0.961, 1.002, 0.930, 0.960, 0.925, 0.947};
    private final double[] bnorm1 = {1.082, 1.048, 1.042, 1.085, 1.089, 1.036, 1.028, 1.051, 1.006, 1.028, 0.946, 0.961, 0.952, 0.927, 0.930, 0.892, 0.912, 0.878, 0.917, 0.862};
    private final double[] bnorm2 = {1.057, 0.923, 0.923, 0.932, 0.932, 0.933, 0.885, 0.934, 0.930, 0.901, 0.982, 0.921, 0.894, 0.913, 0.837, 0.872, 0.914, 0.925, 0.803, 0.804};
    /**
     * Weights for window offsets -3..+3 peak at the centre and sum to 4.0, so the division by 4 in
     * bla makes each score a weighted mean.
     */
    private final double[] wt = {0.250, 0.500, 0.750, 1.000, 0.750, 0.500, 0.250};
    private float max = 0;
    private float min = 0;

    public float[] calc(Sequence residues) {

        Alphabet proteinAlphabet = AlphabetTools.getProteinAlphabet();
        byte[] indices = new byte[residues.getLength()];


        int index = 0;

        // Symbols are resolved once by the sequence's own alphabet here, then again against the
        // protein alphabet below, so an ambiguous symbol ends up as the first residue it stands
        // for.
        ByteIterator itt = getNonSynonymousIterator(residues.getAlphabet(), residues.getSymbolIterator());
        while (itt.hasNext()) {
            byte b = itt.next();
            byte sym = proteinAlphabet.getSynonym(b);

            if (sym >= proteinAlphabet.size()) {
                sym = ((Integer) proteinAlphabet.getResidues(sym).get(0)).byteValue();
            }
            indices[index++] = sym;
        }


        double[] p = bla(indices);

        float[] res = new float[p.length];

        // Starting at Float.MAX_VALUE lets the first positive score become the minimum; zero
        // scores are excluded.
        min = Float.MAX_VALUE;
        for (int i = 0; i < res.length; i++) {
            res[i] = (float) p[i];
            max = Math.max(max, res[i]);
            if (res[i] > 0) {
                min = Math.min(min, res[i]);
            }
        }

        // bla leaves positions near both ends at zero, so they take the smallest real score
        // instead.
        for (int i = 0; i < res.length; i++) {
            res[i] = res[i] == 0 ? min : res[i];
        }

        return res;
    }

    public double[] bla(byte[] sequence) {

        for (int i = 0; i < sequence.length; i++) {

            // Rewrites the caller's array in place, so after the call it holds table indices, not
            // alphabet symbols.
            sequence[i] = (byte) toFortranIndices[sequence[i]];
        }


        int[] ss = new int[sequence.length];

        // The class is the number of neighbours with an index of 10 or more, so it is 0, 1 or 2;
        // for neighbours 3 and 12 it is 1. Both end positions keep class 0.
        for (int i = 1; i < sequence.length - 1; i++) {

            if (sequence[i - 1] >= 10 || sequence[i + 1] >= 10) {
                ss[i] = 1;
            }

            if (sequence[i - 1] >= 10 && sequence[i + 1] >= 10) {
                ss[i] = 2;
            }

        }

        double[] b = new double[7];


        double[] nu = new double[sequence.length];

        // Only positions 4 to length-5 are scored, using residues i-3..i+3; a sequence shorter
        // than nine residues gives all zeros.
        for (int i = 4; i < sequence.length - 4; i++) {

            for (int j = 0; j < 7; j++) {
                int k = i - 3 + j;
                int sq = sequence[k];

                if (ss[k] == 0) {
                    b[j] = bnorm0[sq];
                }

                if (ss[k] == 1) {
                    b[j] = bnorm1[sq];
                }

                if (ss[k] == 2) {
                    b[j] = bnorm2[sq];
                }


                // If all seven residues have value 1.0, the sum is 4.0/4 = 1.0.
                nu[i] += b[j] * wt[j] / 4;

            }


        }

        return nu;

    }

    public float getMax() {
        return max;
    }

    public float getMin() {
        return min;
    }

    /**
     * Each symbol becomes its synonym in the given alphabet, and a code at or beyond the alphabet
     * size becomes the first residue it covers. Position calls go straight to the wrapped
     * iterator.
     */
    public MovableByteIterator getNonSynonymousIterator(final Alphabet a, final MovableByteIterator itt) {
        return new MovableByteIterator() {
            public boolean hasNext() {
                return itt.hasNext();
            }

            public byte next() {
                byte b = itt.next();
                byte sym = a.getSynonym(b);
                if (sym >= a.size()) {
                    sym = ((Integer) a.getResidues(sym).get(0)).byteValue();
                }
                return sym;
            }

            public void moveTo(int position) {
                itt.moveTo(position);
            }

            public int getPosition() {
                return itt.getPosition();
            }
        };
    }
}
