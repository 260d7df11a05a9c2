/*
 * Builds a 0/1 vector that marks every combination of residues a column of symbols may stand for.
 * Each symbol maps to a boolean residue array, and the vector has alphabetSize to the power of the
 * symbol count cells. A cell is set to 1 for each tuple of allowed residues. If any symbol allows
 * no residue, an all-zero state is returned.
 */
package com.zalvevio.base.algo.alignment.emodel.rate;

import com.zalvevio.api.clc.base.algo.alignment.PositionInitiator;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public class ProbabilityInitiator implements PositionInitiator {
	private Alphabet alphabet;

	public ProbabilityInitiator(Alphabet alphabet) {
		this.alphabet = alphabet;
	}

	public State initiate(byte[] symbols) {
		int alphaSize = alphabet.size();
		int numSym = symbols.length;
		int dim = 1;
		for (int i = 0; i < numSym; i++) {
			dim *= alphaSize;
		}
		double[] dist = new double[dim];

		boolean[][] present = new boolean[numSym][];
		for (int i = 0; i < numSym; i++)
			present[i] = alphabet.getResidueArray(symbols[i]);
		int iter[] = new int[numSym];
		for (int i = 0; i < numSym; i++) {
			iter[i] = getNext(-1, present[i]);
			if (iter[i] == -1) {
				return new ProbabilityState(dist);
			}
		}
		// Step through every combination of possible residues, counter style
		while (true) {
			int sum = 0;
			int n = 1;
			for (int i = 0; i < numSym; i++) {
				// This is a mixed-radix index with the first symbol as the lowest digit: with
				// alphabet size 4, iter {2, 1} gives 2 + 1*4 = 6.
				sum += iter[i] * n;
				n *= alphaSize;
			}
			dist[sum] = 1;
			int p = 0;
			while (true) {
				iter[p] = getNext(iter[p], present[p]);
				if (iter[p] == -1) {
					// On wrap-around, this digit resets to its first allowed residue and the carry
					// moves to the next symbol; a carry past the last symbol ends the outer loop.
					iter[p] = getNext(iter[p], present[p]);
					if (++p != numSym) {
						continue;
					}
				}
				break;
			}
			if (p == numSym)
				break;
		}
		return new ProbabilityState(dist);
	}

	private int getNext(int n, boolean[] present) {
		for (int i = n + 1; i < present.length; i++) {
			if (present[i])
				return i;
		}
		return -1;
	}
}
