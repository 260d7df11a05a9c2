package com.zalvevio.api.clc.math.stats.glm;

import org.apache.commons.math3.optim.univariate.SimpleUnivariateValueChecker;

/**
 * A class for static matrix utilities
 */
final class GlmSolverUtils {

	private GlmSolverUtils() {}
	
	/**
	 * Converged when successive values differ by at most max(relative*max(|previous|,|current|),
	 * absolute), or once the iteration count reaches the cap.
	 */
	static SimpleUnivariateValueChecker brentDispersionChecker(final double relativeThreshold, 
			final double absoluteThreshold, final int maximumIterations) {
		
		return new SimpleUnivariateValueChecker(relativeThreshold, 
				absoluteThreshold, maximumIterations);
	}
	
	/**
	 * Only the first row of each matrix is checked. Rows are assumed equal in length, and an empty
	 * left matrix fails on leftMatrix[0].
	 */
	static double[][] multiplyMatrix(final double[][] leftMatrix, final double[][] rightMatrix) {
			
		try {
			if(leftMatrix[0].length != rightMatrix.length) 
				throw new IllegalArgumentException(matrixMultiplicationErrorMessage(
						leftMatrix.length, leftMatrix[0].length, rightMatrix.length, 
						rightMatrix[0].length));
				
		} catch(final IllegalArgumentException e) {
			throw e;
		}
			
		// New arrays start at zero, so the += sum below needs no reset.
		final double[][] returnValue = new double[leftMatrix.length][rightMatrix[0].length];
		
		for(int i = 0; i < leftMatrix.length; i++) {
			for(int j = 0; j < rightMatrix[0].length; j++) {
				
				for(int k = 0; k < rightMatrix.length; k++) {
					returnValue[i][j] += leftMatrix[i][k] * rightMatrix[k][j];
				}
			}
		}
		return returnValue;
	}

	/**
	 * Take the matrix product of a matrix X postmultiplied with a diagonal matrix given by a vector 
	 * representing the diagonal elements (i.e. the non-zero ones)
	 * 
	 * @param X
	 * @param a, the elements of a matrix diag(a) that is multiplied with X on the right.
	 * @return the matrix product X * diag(a)
	 */
	static double[][] multiplyDiagonalMatrix(final double[][] X, final double[] a) {
			
		try {	
			if(X[0].length != a.length) 
				throw new IllegalArgumentException(matrixMultiplicationErrorMessage(
						X.length, X[0].length, a.length, a.length));	
		} catch(final IllegalArgumentException e) {
			throw e;
		}
			
		// Column j of X is scaled by a[j]. For example, row [1,2] with a = [3,4] gives [3,8].
		final double[][] returnValue = new double[X.length][a.length];
		
		for(int i = 0; i < X.length; i++)
			for(int j = 0; j < a.length; j++)
				returnValue[i][j] = X[i][j] * a[j];

		return returnValue;
		
	}
	
	static double[] multiplyMatrixVector(final double[][] matrix, final double[] vector) {
		
		try {
			// The result has one entry per matrix row. Only the first row's length is checked
			// against the vector.
			if(matrix[0].length != vector.length) 
				throw new IllegalArgumentException(matrixMultiplicationErrorMessage(
						matrix.length, matrix[0].length, vector.length, 1));
				
		} catch(final IllegalArgumentException e) {
			throw e;
		}
		
		final double[] returnVector = new double[matrix.length];
		
		for(int i = 0; i < matrix.length; i++) {
			for(int j = 0; j < vector.length; j++)
				returnVector[i] += matrix[i][j] * vector[j];			
		}
		return returnVector;
	}
	
	private static String matrixMultiplicationErrorMessage(final int rowsLeft, final int columnsLeft, 
			final int rowsRight, final int columnsRight) {
		
		// The message repeats columnsLeft and rowsRight as the mismatched pair.
		return String.format("Attempted matrix multiplication with matrices of "
				+ "dimension %d x %d and %d x %d, "
				+ "but %d != %d", rowsLeft, columnsLeft, rowsRight, columnsRight, 
				columnsLeft, rowsRight);
	}
}
