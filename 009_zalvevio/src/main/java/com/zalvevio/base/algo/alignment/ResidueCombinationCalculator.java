/*
 * Builds a 0/1 vector with one slot per residue sequence of the input's length. A slot is set when
 * the residue at every position is allowed by the alphabet's possibility flags for the input code
 * at that position. The allowed combinations are walked like an odometer, and each is turned into
 * a base-alphabet-size index.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class ResidueCombinationCalculator implements ResidueCalculator {

    private Alphabet alphabet;

    public ResidueCombinationCalculator(Alphabet alphabet) {
        super();
        this.alphabet = alphabet;
    }

    @Override
    public Vector calculate(byte[] residues) {
        byte s = alphabet.size();
        int l = residues.length;
        int n = 1;
        for (int i=0; i<l; i++) n *= s;
        double[] a = new double[n];
        boolean[][] possibleResidues = new boolean[l][];
        for (int k=0; k<l; k++)
            possibleResidues[k] = alphabet.getResidueArray(residues[k]);
        int[] currentResidue = new int[l];
        for (int k=0; k<l; k++) {
            currentResidue[k] = nextResidue(-1, possibleResidues[k]);
            // If any position allows no residue, there is no combination, and the vector stays all
            // zero.
            if (currentResidue[k] == -1) return new ScoreVector(a);
        }
        while (true) {
            int index = 0;
            int ss = 1;
            for (int k=0; k<l; k++) {
                // Position 0 is the least significant digit: with an alphabet of size 4, residues
                // 1 and 3 give 1 + 3*4 = 13.
                index += currentResidue[k]*ss;
                ss *= s;
            }
            a[index] = 1.0;
            // advance to the next combination, carrying into the next position when one wraps around
            int k=0;
            boolean carry;
            do {
                currentResidue[k] = nextResidue(currentResidue[k], possibleResidues[k]);
                carry = currentResidue[k] == -1;
                if (carry) {
                    // A wrapped position restarts at its first allowed residue before the carry
                    // moves on. When the last position wraps, k reaches l and the walk ends.
                    currentResidue[k] = nextResidue(currentResidue[k], possibleResidues[k]);
                    k++;
                }
            } while (carry && k < l);
            if (k==l) break;
        }
        return new ScoreVector(a);
    }

    private int nextResidue(int fromResidue, boolean[] possibleResidues) {
	for (int i=fromResidue+1; i<possibleResidues.length; i++)
            if (possibleResidues[i]) return i;
	return -1;
    }

    public static void main(String[] args) {
	ResidueCombinationCalculator c = new ResidueCombinationCalculator(AlphabetTools.getDnaAlphabet());
	double[] a = ((ScoreVector)c.calculate(new byte[] { 0, 1 })).getValues();
	for (int i=0; i<a.length; i++)
	    System.out.println(i + " " + a[i]);
    }

}
