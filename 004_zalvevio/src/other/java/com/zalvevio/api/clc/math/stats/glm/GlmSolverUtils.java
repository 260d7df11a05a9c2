package com.zalvevio.api.clc.math.stats.glm;

import org.apache.commons.math3.optim.univariate.SimpleUnivariateValueChecker;

/**
 * Helpers on row-major double[][] values. Inputs are never modified, and each result is a new
 * array.
 */
final class GlmSolverUtils {

    private GlmSolverUtils() {
    }

    /**
     * Construct a Brent default tolerance checker for the dispersion estimate
     * algorithm with the given relative and absolute error thresholds, and the
     * maximum number of iterations.
     *
     * @param relative the threshold in terms of relative error between
     *            successive approximations.
     * @param absolute the threshold in terms of absolute error between
     *            successive approximations.
     * @param maxIterations max number of allowed iterations.
     * @return the convergence checker
     */
    static SimpleUnivariateValueChecker brentDispersionChecker(final double relative, final double absolute, final int maxIterations) {
        return new SimpleUnivariateValueChecker( relative, absolute, maxIterations );
    }

    /**
     * Performing following matrix multiplication:
     * 
     * <pre>
     *  <code> X * Y  </code>
     * </pre>
     * 
     * where <i>X</i> and <i>Y</i> are matrices with dimensions <i>n x m</i> and
     * <i>m x p</i> respectively. An {@link IllegalArgumentException} is thrown
     * if the dimensions does not match the required dimensions, i.e. X[0].length
     * must equal Y.length.
     *
     * @param x the left matrix of dimension <i>n x m</i> in the multiplication.
     * @param y the right matrix of dimension <i>m x p</i> in the multiplication.
     * @return the resulting matrix <code>X * Y</code> of dimension <i>n x p</i>.
     */
    static double[][] multiplyMatrix(final double[][] x, final double[][] y) {
        try {
            // Only row 0 of x is checked against y. An empty x or y throws
            // ArrayIndexOutOfBoundsException instead of IllegalArgumentException.
            if ( x[ 0 ].length != y.length ) {
                throw new IllegalArgumentException( matrixMultiplicationErrorMessage( x.length, x[ 0 ].length, y.length, y[ 0 ].length ) );
            }
        } catch ( final IllegalArgumentException e ) {
            throw passException( e );
        }

        final double[][] product = new double[ x.length ][ y[ 0 ].length ];

        for ( int row = 0; row < x.length; row++ ) {
            for ( int col = 0; col < y[ 0 ].length; col++ ) {
                try {
                    for ( int k = 0; k < y.length; k++ ) {
                        // Sums into the zero-initialised array. For example, [[1,2]] times
                        // [[3],[4]] gives [[11]].
                        product[ row ][ col ] += ( x[ row ][ k ] * y[ k ][ col ] );
                    }
                } catch ( final IllegalArgumentException e ) {
                    throw passException( e );
                }
            }
        }

        return product;
    }

    /**
     * Multiplying a matrix <i>A</i> by a diagonal matrix <i>D</i> from the right.
     * The diagonal matrix <i>D</i> is represented by double array.
     *
     * @param a an m x n matrix
     * @param d a diagonal matrix with dimension <i>n x n</i>
     * @return a resulting m x n matrix
     */
    static double[][] multiplyDiagonalMatrix(final double[][] a, final double[] d) {

        try {
            // Column col of a is scaled by d[col], and the result keeps a's shape. For example,
            // [[1,2],[3,4]] with d = [10,1] gives [[10,2],[30,4]].
            if ( a[ 0 ].length != d.length ) {
                throw new IllegalArgumentException( matrixMultiplicationErrorMessage( a.length, a[ 0 ].length, d.length, d.length ) );
            }

        } catch ( final IllegalArgumentException e ) {
            throw passException( e );
        }

        final double[][] product = new double[ a.length ][ d.length ];

        for ( int row = 0; row < a.length; row++ ) {
            try {
                for ( int col = 0; col < d.length; col++ ) {
                    product[ row ][ col ] = a[ row ][ col ] * d[ col ];
                }
            } catch ( final IllegalArgumentException e ) {
                throw passException( e );
            }
        }

        return product;
    }

    /**
     * Multiplying a matrix <i>X</i> with a vector <i>y</i>. The matrix <i>X</i>
     * is represented as a double array of dimension <i>n x m</i>, and the vector
     * <i>y<i/> has dimension <i>m</i>.
     *
     * @param x the matrix with dimension n x m.
     * @param y the vector with dimension <i>m</i>.
     * @return the matrix-vector product <i>X * y</i>, represented with a vector
     *         of length <i>n<i/>.
     */
    static double[] multiplyMatrixVector(final double[][] x, final double[] y) {
        try {
            if ( x[ 0 ].length != y.length ) {
                // The vector is reported as an m x 1 matrix in the message.
                throw new IllegalArgumentException( matrixMultiplicationErrorMessage( x.length, x[ 0 ].length, y.length, 1 ) );
            }

        } catch ( final IllegalArgumentException e ) {
            throw passException( e );
        }

        final double[] product = new double[ x.length ];

        for ( int row = 0; row < x.length; row++ ) {
            try {
                for ( int i = 0; i < y.length; i++ ) {
                    product[ row ] += ( x[ row ][ i ] * y[ i ] );
                }
            } catch ( final IllegalArgumentException e ) {
                throw passException( e );
            }
        }

        return product;

    }

    /**
     * Creates a printable representation of the error message that is to be
     * thrown when two matrices are multiplied.
     *
     * @param n first dimension of first matrix
     * @param m second dimension of first matrix
     * @param p first dimension of second matrix
     * @param q second dimension of second matrix
     * @return a String containing the error message
     */
    private static String matrixMultiplicationErrorMessage(final int n, final int m, final int p, final int q) {
        // Reports both shapes and the two inner dimensions that differ. In the diagonal case, p
        // and q are both d.length.
        return String.format( "Attempted matrix multiplication with matrices of dimension %d x %d and %d x %d, but %d != %d", n, m, p, q, m, p );
    }

    private static IllegalArgumentException passException(final IllegalArgumentException e) {
        return e;
    }

}
