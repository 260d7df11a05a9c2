package com.zalvevio.api.clc.math.functions;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

import java.util.Collections;
import java.util.List;

/**
 * A collection of useful mathematical functions concerning derivation and optimization.
 *
 */
public class MathTools
{
	/**
	 * Return the machine epsilon for the double type.
	 * @return the machine epsilon for the double type
	 */
	public static double machineEpsilonDouble ()
	{
		// This is the gap between 1.0 and the next larger double, 2^-52, about 2.22e-16.
		return Math.ulp (1.0);
	}
	
	/**
	 * Return the machine epsilon for the float type.
	 * @return the machine epsilon for the float type
	 */
	public static float machineEpsilonFloat ()
	{
		return Math.ulp (1.0f);
	}
	
	/**
	 * Derives a numerical function. The value returned is an n-dimensional double array <tt>m</tt>, whose <i>i</i>'th entry is the partial derivative with respect to the <i>i</i>'th coordinate.
	 * @param f the function to derive
	 * @param x the point to evaluate the derivative at
	 * @return the derived function
	 */
	public static double[] derivative(NumericalFunction f, double[] x)
	{
		return derivative(f, x, f.evaluate(x));
	}

	/**
	 * Derives a numerical function. The value returned is an n-dimensional double array <tt>m</tt>, whose <i>i</i>'th entry is the partial derivative with respect to the <i>i</i>'th coordinate.
	 * @param f the function to derive
	 * @param x the point to evaluate the derivative at
	 * @param fx the value of the function at x
	 * @return the derived function
	 */
	public static double[] derivative(NumericalFunction f, double[] x, double fx)
	{
		int dim = f.getDimension();
		double[] df = new double[dim];
		for (int i = 0; i < dim; i++)
		{
			df[i] = derivative(f, i, x, fx);
		}
		return df;
	}

	/**
	 * Derives a numerical function with respect to one coordinate.
	 * @param f the function to derive
	 * @param coor the coordinate to derive with respect to
	 * @param x the point to evaluate the derivative at
	 * @return the derived function at the given coordinate
	 */
	public static double derivative(NumericalFunction f, int coor, double[] x)
	{
		return derivative(f, coor, x, f.evaluate(x));
	}

	/**
	 * Derives a numerical function with respect to one coordinate.
	 * @param f the function to derive
	 * @param coor the coordinate to derive with respect to
	 * @param x the point to evaluate the derivative at
	 * @param fx the value of the function at x
	 * @return the derived function at the given coordinate
	 */
	public static double derivative(NumericalFunction f, int coor, double[] x, double fx)
	{
		// Forward difference with step sqrt(precision) times the larger of |x| and typical x. With
		// precision 1e-16, x = 3 and typX = 1, the step is 3e-8.
		double stepSize = Math.sqrt(f.getPrecision());
		double[] typX = f.getTypicalX();
		stepSize = stepSize * Math.max(Math.abs(x[coor]), typX[coor]);
		// The step has the sign of the coordinate, so it always moves away from zero.
		if (x[coor] < 0.0)
		{
			stepSize = -stepSize;
		}
		double tmp = x[coor];
		// Recomputing the step as (x + h) - x gives the increment that is actually representable,
		// so the divisor matches the change applied.
		double tmp2 = x[coor] + stepSize;
		stepSize = tmp2 - x[coor];
		// x is changed only for this evaluation and is restored before returning, unless
		// f.evaluate throws.
		x[coor] += stepSize;
		double df = (f.evaluate(x) - fx) / stepSize;
		x[coor] = tmp;
		return df;
	}

	/**
	 * Computes the second partial derivatives of a numerical function. The value returned is an n-by-n matrix <tt>df</tt>, whose entry <tt>(i, j)</tt> is the second partial derivative with respect to the <i>i</i>'th and <i>j</i>'th coordinates.
	 * @param f the function to derive
	 * @param x the point to evaluate the derivative at
	 * @return the doubly derived function
	 */
	public static Matrix doubleDerivative(NumericalFunction f, double[] x)
	{
		return doubleDerivative(f, x, f.evaluate(x));
	}

	/**
	 * Computes the second partial derivatives of a numerical function. The value returned is an n-by-n matrix <tt>df</tt>, whose entry <tt>(i, j)</tt> is the second partial derivative with respect to the <i>i</i>'th and <i>j</i>'th coordinates.
	 * @param f the function to derive
	 * @param x the point to evaluate the derivative at
	 * @param fx the value of the function at x
	 * @return the doubly derived function
	 */
	public static Matrix doubleDerivative(NumericalFunction f, double[] x,
			double fx)
	{
		int dim = f.getDimension();
		Matrix result = new SimpleMatrix(dim, dim);
		// The cube root of precision is used for second differences. With precision 1e-15 the
		// relative step is 1e-5.
		double precision = Math.pow(f.getPrecision(), 1.0 / 3.0);
		double[] typX = f.getTypicalX();
		double[] stepSize = new double[dim];
		double[] fNeighbor = new double[dim];
		for (int i = 0; i < dim; i++)
		{
			stepSize[i] = precision * Math.max(java.lang.Math.abs(x[i]), typX[i]);
			if (x[i] < 0.0)
			{
				stepSize[i] = -stepSize[i];
			}
			double tmp = x[i];
			x[i] += stepSize[i];
			stepSize[i] = x[i] - tmp;
			fNeighbor[i] = f.evaluate(x);
			x[i] = tmp;
		}
		for (int i = 0; i < dim; i++)
		{
			double tmp = x[i];
			// The diagonal entry is (f(x) - 2 f(x+h) + f(x+2h)) / h^2.
			x[i] += 2 * stepSize[i];
			double tmpF = f.evaluate(x);
			result.setEntry(i, i, (fx - fNeighbor[i] + (tmpF - fNeighbor[i]))
					/ (stepSize[i] * stepSize[i]));
			// This leaves x at x + h_i, so the inner loop forms (f(x+h_i+h_j) - f(x+h_i) -
			// f(x+h_j) + f(x)) / (h_i h_j).
			x[i] = tmp + stepSize[i];
			for (int j = i + 1; j < dim; j++)
			{
				double tmp2 = x[j];
				x[j] += stepSize[j];
				tmpF = f.evaluate(x);
				double res = (fx - fNeighbor[i] + (tmpF - fNeighbor[j]))
						/ (stepSize[i] * stepSize[j]);
				// Only j > i is computed, and each value is written to both symmetric entries.
				result.setEntry(i, j, res);
				result.setEntry(j, i, res);
				x[j] = tmp2;
			}
			x[i] = tmp;
		}
		return result;
	}
	
	public static int getMaxInt(int[] values)
	{
		// An empty array yields Integer.MIN_VALUE.
		int max = Integer.MIN_VALUE;
		for(int i = 0; i < values.length; i++)
		{
			if(values[i] > max)
			{
				max = values[i];
			}
		}
		
		return max;
	}

	/**
	 * Finds the median of a list of numbers. If there is an even number of numbers, the average of the two in the middle is calculated, rounded down to the nearest integer. ATTENTION: the list will be sorted by this method. No copy is made.
	 * @param list The list, where the median is being searched.
	 * @return the median
	 */
	public static int getMedianFromList(List<Integer> list)
	{
		// Sorts the caller's list in place. An empty list throws from get, and null elements
		// throw.
		Collections.sort(list);
		int size = list.size();
		if((size & 1) == 0)
		{
			// Integer division truncates toward zero: 2 and 5 give 3, while -5 and -2 give -3.
			return (list.get((size / 2) - 1) + list.get(size / 2)) / 2;
		}
		else
		{
			return list.get(size / 2);
		}
	}

	/**
	 * Finds the maximum of the given values.
	 * @param n The first value.
	 * @param m the others.
	 * @return the maximum.
	 */
	public static int max(int n, int... m)
	{
		int max = n;
		for(int i: m)
		{
			if(i > max)
			{
				max = i;
			}
		}
		return max;
	}

	/**
	 * Finds the minimum of the given values.
	 * @param n The first value.
	 * @param m the others.
	 * @return the minimum.
	 */
	public static int min(int n, int... m)
	{
		int min = n;
		for(int i: m)
		{
			if(i < min)
			{
				min = i;
			}
		}
		return min;
	}

	/**
	 * Round the number to the specified number of significant digits.
	 * Example: call round (2134638764,3) will return 2130000000.
	 * @param doubleValue The number to be rounded
	 * @param significantDigits The number of significant digits specifying the accuracy of the result
	 * @return the rounded number
	 */
	public static double roundToSignificantDigits(final double doubleValue, final int significantDigits) {
		// Zero, NaN and the infinities are returned unchanged, since log10 is not usable for them.
		if(!Double.isFinite(doubleValue) || doubleValue == 0) {
			return doubleValue;
		}
		// Example: 2134638764 with 3 digits gives log10 ≈ 9.33, ceil 10, magnitude 1e-7, shifted
		// 213.46, rounded 213, result 2.13e9. For 0.0456 with 2 digits, ceil(-1.34) = -1 and
		// magnitude is 1e3, so 45.6 rounds to 46 and the result is 0.046.
		final int digitsLeftOfDot = (int)Math.ceil(Math.log10(doubleValue < 0 ? -doubleValue : doubleValue));
		final int significantDigitsRightOfDot = significantDigits - digitsLeftOfDot;
		final double magnitude = Math.pow(10, significantDigitsRightOfDot);
		final double shifted = doubleValue * magnitude;
		final long rounded = Math.round(shifted);
		final double unshifted = rounded / magnitude;
		return unshifted;
	}
}
