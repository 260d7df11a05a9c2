package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

/** This class contains a factory method to get a rate matrix for a given kappa 
 * The free parameter kappa is the ratio between transition and transversion.
 * 
 * The state of the alphabet is assumed to be:
 * 0 = A, 1 = C, 2 = G, 3 = T
 * 
 * The rate matrix Q has entries
 * Q(i,j) = {
 *   kappa * piJ   if i->j is a transition (A->G, G->A, C->T, T->C)
 *   piJ           if i->j is a transversion (i != j)
 *   -sum_{j!=i}Q(i,j) if i == j
 * } 
 * 
 *
 */
public class OneParameterRateMatrix {
	
	/** Returns a rate matrix for a given kappa.
	 * See class description for details.
	 * @param kappa the ratio between transition and transversion
	 * @param equiFreq defines the equilibrium frequencies
	 * @return the rate matrix for parameters kappa and equiFreq.
	 */
	public static Matrix getRateMatrix(double kappa, double[] equiFreq) { 
		Matrix rateMatrix = new SimpleMatrix(4);
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				// This matches exactly the index pairs that differ by 2, which are (0,2), (2,0),
				// (1,3) and (3,1). These are A<->G and C<->T, the transitions.
				if (j != i && ((j - i == 2 && (j == 2|| j == 3)) || (i - j == 2 && (j == 0 || j == 1)))) {
					rateMatrix.setEntry(i, j, kappa * equiFreq[j]);
				} else if (j != i) {
					rateMatrix.setEntry(i, j, equiFreq[j]);
				}
			}
		}
		// equiFreq must have exactly 4 entries. The loop above reads indices 0-3, and this loop
		// sizes the rows by the array length.
		for (int i = 0; i < equiFreq.length; i++) {
			double rowSum = 0;
			for (int j = 0; j < equiFreq.length; j++) {
				if (i != j) {
					rowSum += rateMatrix.getEntry(i, j);
				}
			}
			// The diagonal makes each row sum to 0. With kappa 2 and all frequencies 0.25, row A
			// is -1.0, 0.25, 0.5, 0.25.
			rateMatrix.setEntry(i, i, -rowSum);

		}
		return rateMatrix;
	}
}
