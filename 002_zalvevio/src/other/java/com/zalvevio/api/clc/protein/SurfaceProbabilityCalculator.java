/*
 * Computes a relative surface probability for each position of a protein sequence. For each
 * interior position it multiplies the residue values over a window starting two residues before it
 * and scales the product by POW. It then divides every position and the running max by the mean
 * raw score over length-5 positions. As a result, the scored positions average 1, and the
 * untouched end positions stay 0.
 */
package com.zalvevio.api.clc.protein;

import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.util.Arrays;

public class SurfaceProbabilityCalculator {

    /**
     * Scaling factor 0.37^-6 applied to the product of residue values
     * over a six-residue window.
     */
    static final double POW = Math.pow(0.37, -6);

    /**
     * The max probability
     */
    private float max = -1;

    /**
     * The average probability of the entire sequence
     */
    private float fraction;

    public float getMax() {
        return max;
    }

    public float[] calcValue(ProteinSequence seq) {

        float[] prob = new float[seq.getLength()];
        // Sums the raw window scores to form the mean used for normalising.
        float af = 0;

        Arrays.fill(prob, 0);

        // The first two and last three positions are never scored; that leaves length-5 windows,
        // which matches the divisor below.
        for (int i = 2; i < seq.getLength() - 3; i++) {

            double s = 1;

            // A fresh iterator spans the window for this position, and each symbol is resolved to
            // a plain residue before it is looked up.
            ByteIterator itt = getNonSynonymousIterator(seq.getAlphabet(), seq.getSymbolIterator(i - 2, i + 4));

            while (itt.hasNext()) {
                byte b = itt.next();
                // Six residues of value 0.37 give a product of 0.37^6, and multiplying by POW
                // turns that into exactly 1.0.
                s *= getResidueValue(b);

            }
            float temp = (float) (s * POW);

            max = Math.max(max, temp);
            af += temp;

            prob[i] = temp;

        }

        fraction = af / (seq.getLength() - 5);

        // Keeps the reported maximum on the same scale as the returned values.
        max /= fraction;

        for (int i = 0; i < prob.length; i++) {
            prob[i] /= fraction;
        }

        return prob;
    }

    /**
     * Surface exposure value of a residue, indexed by its protein alphabet symbol.
     */
    protected float getResidueValue(byte s) {
        // Only symbols 0 to 19 have a value; any other symbol yields NaN, which then carries
        // through the whole window product.
        switch (s) {
            case 0:
                return 0.49F;
            case 1:
                return 0.26F;
            case 2:
                return 0.78F;
            case 3:
                return 0.84F;
            case 4:
                return 0.42F;
            case 5:
                return 0.48F;
            case 6:
                return 0.66F;
            case 7:
                return 0.34F;
            case 8:
                return 0.97F;
            case 9:
                return 0.400F;
            case 10:
                return 0.48F;
            case 11:
                return 0.81F;
            case 12:
                return 0.75F;
            case 13:
                return 0.84F;
            case 14:
                return 0.95F;
            case 15:
                return 0.65F;
            case 16:
                return 0.70F;
            case 17:
                return 0.36F;
            case 18:
                return 0.51F;
            case 19:
                return 0.76F;


        }
        return Float.NaN;
    }

    /**
     * Each symbol becomes its synonym, and a code at or beyond the alphabet size becomes its first
     * residue, so getResidueValue receives an index in the alphabet's range.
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
