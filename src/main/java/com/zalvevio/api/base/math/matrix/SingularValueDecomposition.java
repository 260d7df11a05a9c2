package com.zalvevio.api.base.math.matrix;

import com.zalvevio.api.base.process.Activity;

/**
 * Singular value decomposition of a real m x n matrix A, so that A = U S V^T, with the singular
 * values in descending order. For p = min(m, n), U is m x p and V is n x p.
 */
public final class SingularValueDecomposition {

	private final org.apache.commons.math3.linear.SingularValueDecomposition decomposition;

	/**
	 * @param activity told when the decomposition is done.
	 */
	public SingularValueDecomposition(Matrix a, Activity activity) {
		decomposition = new org.apache.commons.math3.linear.SingularValueDecomposition(
				org.apache.commons.math3.linear.MatrixUtils.createRealMatrix(EigenvalueDecomposition.toArray(a)));
		activity.setProgress(1.0);
	}

	public Matrix getU() {
		return new SimpleMatrix(decomposition.getU().getData());
	}

	public Matrix getV() {
		return new SimpleMatrix(decomposition.getV().getData());
	}

	/**
	 * @return the singular values, largest first.
	 */
	public double[] getSingularValues() {
		return decomposition.getSingularValues();
	}

}
