package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

/** This class contains a factory method for the Bishop-Friday rate matrix of proteins: every
 * amino acid changes into every other at the same rate, and all 20 equilibrium frequencies are
 * 1/20.
 *
 * The rate matrix Q has entries 1/20 off the diagonal and -19/20 on it, so each row sums to 0.
 */
public class BishopFridayRateMatrix {

	private static final int ALPHABET_SIZE = 20;

	/** Returns the Bishop-Friday rate matrix.
	 * @return a new 20x20 rate matrix.
	 */
	public static Matrix getRateMatrix() {
		Matrix rateMatrix = new SimpleMatrix(ALPHABET_SIZE);
		double rate = 1.0 / ALPHABET_SIZE;
		for (int i = 0; i < ALPHABET_SIZE; i++) {
			for (int j = 0; j < ALPHABET_SIZE; j++) {
				rateMatrix.setEntry(i, j, i == j ? -(ALPHABET_SIZE - 1) * rate : rate);
			}
		}
		return rateMatrix;
	}
}
