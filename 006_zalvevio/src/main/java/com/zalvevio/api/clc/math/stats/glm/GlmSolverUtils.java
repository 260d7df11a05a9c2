/*
 * Dense matrix helpers that work on row-major double[][] arrays, where a diagonal matrix is passed
 * as a plain vector of its diagonal entries. Each product method first checks that the inner
 * dimensions agree and otherwise throws IllegalArgumentException with a shared message naming both
 * shapes. A new result array is allocated on every call and the inputs are only read. A factory
 * for a commons-math univariate convergence checker is kept alongside.
 */
package com.zalvevio.api.clc.math.stats.glm;

import org.apache.commons.math3.optim.univariate.SimpleUnivariateValueChecker;

/**
 * Utility methods used in solving of GlmSolver.
 *
 *
 */
final class GlmSolverUtils {
	
	private GlmSolverUtils(){
		
	}
		
	/**
	 * The commons-math checker reports convergence once successive values differ by no more than
	 * the larger of the relative threshold times their magnitude and the absolute threshold, or
	 * once the iteration count reaches the given maximum.
	 */
	static SimpleUnivariateValueChecker brentDispersionChecker(final double relativeThreshold, final double absoluteThreshold, final int maximumNumberOfIterations){
		
		return new SimpleUnivariateValueChecker(relativeThreshold, absoluteThreshold, maximumNumberOfIterations);
		
	}
		
	
	/**
	 * Reading leftMatrix[0] and rightMatrix[0] needs at least one row in each matrix, and all rows
	 * are assumed to have the same length; an n x m times m x p product yields n x p.
	 */
	static double[][] multiplyMatrix(final double[][] leftMatrix, final double[][] rightMatrix) {
		if (leftMatrix[0].length != rightMatrix.length) {
			throw new IllegalArgumentException(matrixMultiplicationErrorMessage(leftMatrix.length, leftMatrix[0].length, rightMatrix.length, rightMatrix[0].length));
		}
		double[][] answer = new double[leftMatrix.length][rightMatrix[0].length];
		// Column j of the right matrix is copied into temp so the inner loop reads a contiguous
		// array; temp is overwritten for each column.
		double[] temp = new double[rightMatrix.length];
		for (int j = 0; j < rightMatrix[0].length; j++) {
			for (int k = 0; k < rightMatrix.length; k++) {
				temp[k] = rightMatrix[k][j];
			}
			for (int i = 0; i < leftMatrix.length; i++) {
				double sum = 0;
				for (int k = 0; k < rightMatrix.length; k++) {
					sum += leftMatrix[i][k] * temp[k];
				}
				answer[i][j] = sum;
			}
		}
		return answer;
	}

	/**
	 * Computes A·diag(d) by scaling column k of A by d[k]; for example, [[1,2]] with d = [3,4]
	 * gives [[3,8]].
	 */
	static double[][] multiplyDiagonalMatrix(final double[][] leftMatrix, final double[] diagonalMatrix) {
		if (leftMatrix[0].length != diagonalMatrix.length) {
			throw new IllegalArgumentException(matrixMultiplicationErrorMessage(leftMatrix.length, leftMatrix[0].length, diagonalMatrix.length, diagonalMatrix.length));
		}
		double[][] answer = new double[leftMatrix.length][diagonalMatrix.length];

		for (int i = 0; i < leftMatrix.length; i++) {
			for (int k = 0; k < diagonalMatrix.length; k++) {
				answer[i][k] = leftMatrix[i][k] * diagonalMatrix[k];
			}
		}
		return answer;
	}

	/**
	 * Computes transpose(A)·diag(d) without building the transpose: answer[i][k] = A[k][i]·d[k].
	 * So a 3 x 2 matrix A with a length-3 d gives a 2 x 3 result, and the error message reports
	 * A's transposed shape.
	 */
	static double[][] multiplyTransposeByDiagonalMatrix(final double[][] leftMatrix, final double[] diagonalMatrix) {
		if (leftMatrix.length != diagonalMatrix.length) {
			throw new IllegalArgumentException(matrixMultiplicationErrorMessage(leftMatrix[0].length, leftMatrix.length, diagonalMatrix.length, diagonalMatrix.length));
		}
		double[][] answer = new double[leftMatrix[0].length][diagonalMatrix.length];

		for (int k = 0; k < diagonalMatrix.length; k++) {
			for (int i = 0; i < leftMatrix[0].length; i++) {
				answer[i][k] = leftMatrix[k][i] * diagonalMatrix[k];
			}
		}
		return answer;
	}

	/**
	 * Computes diag(d)·B by scaling row k of B by d[k]; for example, d = [2,3] with [[1],[1]]
	 * gives [[2],[3]].
	 */
	static double[][] preMultiplyByDiagonalMatrix(final double[] diagonalMatrix, final double[][] rightMatrix) {
		if (diagonalMatrix.length != rightMatrix.length) {
			throw new IllegalArgumentException(matrixMultiplicationErrorMessage(diagonalMatrix.length, diagonalMatrix.length, rightMatrix.length, rightMatrix[0].length));
		}
		double[][] answer = new double[diagonalMatrix.length][rightMatrix[0].length];

		for (int k = 0; k < diagonalMatrix.length; k++) {
			for (int i = 0; i < rightMatrix[0].length; i++) {
				answer[k][i] = diagonalMatrix[k] * rightMatrix[k][i];
			}
		}
		return answer;
	}

	static double[] multiplyMatrixVector(final double[][] matrix, final double[] vector) {
		if (matrix[0].length != vector.length) {
			throw new IllegalArgumentException(matrixMultiplicationErrorMessage(matrix.length, matrix[0].length, vector.length, 1));
		}
		// Java zero-fills the new array, so the += below builds each dot product of a matrix row
		// with the vector, starting from zero.
		double[] answer = new double[matrix.length];
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < vector.length; j++) {
				answer[i] += matrix[i][j] * vector[j];
			}
		}
		return answer;
	}

	/**
	 * The message reports both shapes and then the two inner sizes that failed to match.
	 */
	private static String matrixMultiplicationErrorMessage(int rowLeft, int columnLeft, int rowRight, int columnRight) {
		return String.format("Attempted matrix multiplication with matrices of dimension %d x %d and %d x %d, but %d != %d", rowLeft, columnLeft, rowRight, columnRight, columnLeft, rowRight);
	}
	
}
