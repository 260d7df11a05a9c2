package com.zalvevio.api.clc.math.functions;

/**
 * Contains methods for finding zeros in numerical functions.
 *
 */
public class ZeroFinder
{
	/**
	 * Finds a zero-crossing.
	 * @param f the function to analyze
	 * @param x the starting point
	 * @return the zero or null if none is found
	 */
	public static double[] findZero (NumericalFunction f, double [] x)
	{
		return findZero (f, x, 100);
	}
	
	/**
	 * Finds a zero-crossing.
	 * @param f the function to analyze
	 * @param x the starting point
	 * @param maxIter the maximum number of iterations
	 * @return the zero or null if none is found
	 */
	public static double[] findZero (NumericalFunction f, double [] x,
		int maxIter)
	{
		return findZero (f, x, 1000.0, maxIter);
	}
	
	/**
	 * Finds a zero-crossing.
	 * @param f the function to analyze
	 * @param x the starting point
	 * @param maxStep the maximum step length to take
	 * @return the zero or null if none is found
	 */	
	public static double[] findZero (NumericalFunction f, double [] x,
		double maxStep)
	{
		return findZero (f, x, maxStep, 100);
	}
	
	/**
	 * This methods does the work.
	 * @param f the function to analyze
	 * @param x the starting point
	 * @param maxStep the maximum step length to take
	 * @param maxIter the maximum number of iterations
	 * @return the zero or null if none is found
	 */	
	public static double[] findZero (NumericalFunction f, double [] x,
		double maxStep, int maxIter)
	{
		if (f.getDimension() != 1)
		{
			throw new IllegalArgumentException("zero finding only valid for one dimensional functions");
		}
		
		final double typF = f.getTypicalEvaluation();
		final double[] typX = f.getTypicalX();
		double precision = f.getPrecision();
		precision = Math.sqrt(precision);

		// Works on a copy, so the caller's array is not changed.
		x = (double [])x.clone();
		double oldX = Double.NaN;
		double oldF = Double.NaN;
		double dX = Math.sqrt(MathTools.machineEpsilonDouble());
		double[] y = new double[1];
		double fVal = f.evaluate(x);
		int maxTaken = 0;
		
		for (int i = 0; i < maxIter; i++)
		{
			// Stops on a small relative |f| (at most sqrt(precision)) or a relative step under
			// sqrt(eps) ≈ 1.5e-8. oldX is NaN on the first pass, so only the |f| test can hold
			// there.
			if (Math.abs(fVal) / typF <= precision
					|| Math.abs(x[0] - oldX) / Math.max(typX[0], Math.abs(x[0])) < dX)
			{
				return x;
			}

			double dfVal = 0;
			double step = 0;
			// The first iteration takes a Newton step from a finite difference, and later
			// iterations take secant steps through the last two points.
			if (i == 0)
			{
				dfVal = MathTools.derivative(f, 0, x, fVal);
			}
			else
			{
				dfVal = (oldF - fVal) / (oldX - x[0]);
			}
			step = -fVal / dfVal;
			// Steps longer than maxStep typical units are cut to that length. Five capped steps in
			// a row return null, and any backtracking resets the count.
			if (java.lang.Math.abs(step) / typX[0] > maxStep)
			{
				maxTaken++;
				if (step < 0)
				{
					step = -1;
				}
				else
				{
					step = 1;
				}
				step *= maxStep * typX[0];
			}
			else
			{
				maxTaken = 0;
			}
			if (maxTaken == 5)
			{
				return null;
			}

			y[0] = x[0] + step;
			double newF = f.evaluate(y);
			int cnt = 0;
			// Halves the step until |f| decreases. After 50 halvings without a decrease, it
			// throws.
			while (Math.abs(newF) >= Math.abs(fVal))
			{
				step /= 2; /* back tracking on the step size */
				y[0] = x[0] + step;
				newF = f.evaluate(y);
				maxTaken = 0;
				if (++cnt == 50)
				{
					throw new IllegalArgumentException("The search did not converge");
				}
			}
			oldX = x[0];
			oldF = fVal;
			x[0] = y[0];
			fVal = newF;
		}
		return null;
	}
}
