package com.zalvevio.api.base.math.matrix;

/**
 * Interface for exponentiation of Matrix objects
 */
public interface MatrixExponentiator {

    /**
     * Returns matrix exponential of this MatrixExponentiator
     * @return the matrix exponential
     */
	public Matrix exponential();
	
	/**
	 * Returns matrix exponential of this MatrixExponentiator once it is multiplied by a time
	 * @param time the factor the matrix is multiplied by
	 * @return the matrix exponential of the scaled matrix
	 */
	public Matrix exponential(double time);
}
