package com.zalvevio.api.clc.math.functions;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

import java.util.Collections;
import java.util.List;

public class MathTools {


	// **** Machine dependant constants ****

	public static double machineEpsilonDouble() {
		// 2^-52, about 2.2e-16.
		return Math.ulp(1.0);
	}

	public static float machineEpsilonFloat() {
		return Math.ulp((float)1.0);
	}

	// **** Static methods to estimate one or two derivatives ****

	public static double[] derivative(NumericalFunction function, double [] x) {
		return derivative(function, x, function.evaluate(x));
	}

	
	/**
	 * One extra evaluation per coordinate; x is changed during the call and restored before it
	 * returns.
	 */
	public static double[] derivative(NumericalFunction function, double [] x, double fx) {
		final int dimension = function.getDimension();
		double[] der = new double[dimension];
		for (int i = 0; i < dimension; i++)
			der[i] = derivative(function, i, x, fx);
		return der;
	}

	public static double derivative(NumericalFunction function, int i, double [] x) {
		return derivative(function, i, x, function.evaluate(x));
	}

	
	public static double derivative(NumericalFunction function, int i, double [] x, double fx) {
		// Calculate the derivative in the coordinate direction Xi by a forward difference.
		// The step du is scaled by max(|x[i]|, typX[i]).
		double eps = Math.sqrt(function.getPrecision());

		double[] typX = function.getTypicalX();
		// Example: precision 2^-52 gives eps 2^-26, about 1.5e-8; x[i]=1000 with typX[i]=1 gives
		// du about 1.5e-5. The step takes the sign of x[i].
		double du = eps * Math.max(Math.abs(x[i]), typX[i]);
		if (x[i] < 0.0) du = -du;

		// Differentiate
		double tmp = x[i];
		// Rounds du to the step actually representable after the addition, so the quotient divides
		// by the true change.
		du = (x[i] + du) - tmp;
		x[i] += du;
		double fS = function.evaluate(x);
		double derXi = (fS - fx) / du;
		
		x[i] = tmp;
		return derXi;
	}
	
		
	public static Matrix doubleDerivative(NumericalFunction function, double [] x) {
		return doubleDerivative(function, x, function.evaluate(x));
	}

	public static Matrix doubleDerivative(NumericalFunction function, double [] x, double fx) {
		// Calculate the double derivative Hrc in the coordinate directions R and C.
		// 'hessian' holds the matrix of second derivatives, computed by
		// the finite difference method.
		final int dimension = function.getDimension();
		Matrix hessian = (new SimpleMatrix(dimension,dimension));
		// The step du[i] is scaled by max(|x[i]|, typX[i]).
		
		double eps = Math.pow(function.getPrecision(), 1.0 / 3.0);
		double[] typX = function.getTypicalX();
		double[] du = new double[dimension];
		double[] fDu = new double[dimension];
		
		// Compute the du[i] and fd[i] = f(x+du[i]) and save the values in du and fd
		for (int i = 0; i < dimension; i++) {
		    // eps is the cube root of precision, about 6e-6 for 2^-52, which balances truncation
		    // against rounding for second differences.
		    du[i] = eps * Math.max(Math.abs(x[i]), typX[i]);
		    if (x[i] < 0.0) du[i] = -du[i];
		    double tmp = x[i];
		    x[i] += du[i];
		    du[i] = x[i] - tmp;
		    fDu[i] = function.evaluate(x);
		    x[i] = tmp;
		}
		// Compute the diagonal elements Hii
		for (int i = 0; i < dimension; i++) {
		    double tmp = x[i];
		    // Diagonal: (f(x) - 2f(x+du) + f(x+2du)) / du^2.
		    x[i] += 2.0 * du[i];
		    double fS = function.evaluate(x);
		    double HiiT = (fx - fDu[i] + (fS - fDu[i])) / (du[i] * du[i]);
		    hessian.setEntry(i, i, HiiT);
		    // x[i] is left at x+du[i] so the inner loop evaluates f(x+du[i]+du[r]); it is reset
		    // after that loop.
		    x[i] = tmp + du[i];
		    // compute the off diagonal elements Hrc
		    for (int r = i+1; r < dimension; r++) {
		    	double tmpR = x[r];
		    	x[r] += du[r];
		    	double fSdoubleTmp = function.evaluate(x);
		        // Only r > i is computed and then mirrored; the whole call costs n + n(n+1)/2
		        // evaluations.
		        double HicT = (fx - fDu[i] + (fSdoubleTmp - fDu[r])) / (du[i] * du[r]);
		        // store these values in the matrix hessian.
		        hessian.setEntry(i, r, HicT);
		        hessian.setEntry(r, i, HicT);
		        x[r] = tmpR;
		    }
		    x[i] = tmp;
		}
	    return hessian;
	}


	// **** Static methods to do other matlab like stuff ****

	public static int getMaxInt(int[] array) {
	    // An empty array returns Integer.MIN_VALUE.
	    int max = Integer.MIN_VALUE;
	    for (int i = 0; i < array.length; i++)
	    	if (array[i] > max)
	    		max = array[i];
		return max;
	}

	public static int getMedianFromList(List<Integer> theArray ) {
        // Sorts the caller's list in place. An empty list throws.
        Collections.sort(theArray );

        // An even size averages the two middle values with integer division: 2 and 5 give 3.
        if ( (theArray.size() & 1) == 0)
        {
            //Even number of elements
            return (theArray.get( theArray.size()/2-1 ) + theArray.get( theArray.size()/2 ))/2;
        }
        return theArray.get( theArray.size()/2 );
    }
	

	// **** Static methods to do other matlab like stuff ****

	public static int max(int start, int... values) {
		int max = start;
	        for (int value : values)
	            if (value > max)
	                max = value;
	        return max;
	    }

	public static int min(int start, int... values) {
		int min = start;
	        for (int value : values)
	            if (value < min)
	                min = value;
	        return min;
	    }
}
