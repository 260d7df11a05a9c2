package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

/** This class contains a factory method for the Jukes-Cantor rate matrix: every nucleotide
 * changes into every other at the same rate, and all equilibrium frequencies are 0.25.
 * 
 * The state of the alphabet is assumed to be:
 * 0 = A, 1 = C, 2 = G, 3 = T
 *
 * It is the rate matrix of {@link OneParameterRateMatrix} with kappa 1 and uniform frequencies:
 * 0.25 off the diagonal and -0.75 on it.
 */
public class JukesCantorRateMatrix {

	private static final double[] UNIFORM_EQUI_FREQ = {0.25, 0.25, 0.25, 0.25};

	/** Returns the Jukes-Cantor rate matrix.
	 * @return a new 4x4 rate matrix.
	 */
	public static Matrix getRateMatrix() {
		return OneParameterRateMatrix.getRateMatrix(1, UNIFORM_EQUI_FREQ);
	}
}
