package com.zalvevio.api.base.math.matrix;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;

/**
 * Eigenvalues and eigenvectors of a real square matrix A, so that A = V D V^-1. For a symmetric
 * matrix V is orthogonal and D is diagonal. The eigenvalues in D and the columns of V are paired
 * by index.
 */
public final class EigenvalueDecomposition {

	private final EigenDecomposition decomposition;

	public EigenvalueDecomposition(Matrix a) {
		decomposition = new EigenDecomposition(MatrixUtils.createRealMatrix(toArray(a)));
	}

	/**
	 * @return the matrix whose columns are the eigenvectors.
	 */
	public Matrix getV() {
		return new SimpleMatrix(decomposition.getV().getData());
	}

	/**
	 * @return the block diagonal matrix of the eigenvalues (a complex pair forms a 2x2 block).
	 */
	public Matrix getD() {
		return new SimpleMatrix(decomposition.getD().getData());
	}

	/**
	 * @return the real parts of the eigenvalues.
	 */
	public double[] getRealEigenvalues() {
		return decomposition.getRealEigenvalues();
	}

	static double[][] toArray(Matrix a) {
		double[][] values = new double[a.numRows()][a.numColumns()];
		for (int i = 0; i < values.length; i++) {
			for (int j = 0; j < values[i].length; j++) {
				values[i][j] = a.getEntry(i, j);
			}
		}
		return values;
	}

}
