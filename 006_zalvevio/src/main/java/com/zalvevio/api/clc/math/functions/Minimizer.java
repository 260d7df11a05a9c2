/*
 * Minimizes a smooth multivariate NumericalFunction with a quasi-Newton method built from
 * forward-difference gradients from MathTools, a secant (BFGS-style) Hessian approximation and a
 * backtracking line search. Each iteration makes the Hessian model positive definite in
 * modelHessian, which scales it by the typical x values, shifts its diagonal and factors it with a
 * perturbed Cholesky decomposition; choleskySolve then turns that factor and the gradient into a
 * descent step. The maxAdd field carries the largest diagonal addition from a
 * choleskyDecomposition call to the modelHessian code that reads it right after. Iteration stops
 * on a small scaled gradient, a small relative step, a failed line search or after maxIter rounds.
 */
package com.zalvevio.api.clc.math.functions;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

/**
 * A Quasi-Newton minimizer for numerical functions.
 *
 */
public class Minimizer
{
	private final int maxIter;
	/**
	 * Written by every choleskyDecomposition call, so it holds the deficit of the most recent
	 * factorization only.
	 */
	private double maxAdd;

	/**
	 * Creates a new instance with maximum 100 iterations.
	 */
	public Minimizer()
	{
		this(100);
	}

	/**
	 * Creates a new instance with a specified number of iterations.
	 * @param maxIter the number of iterations
	 */
	public Minimizer(int maxIter)
	{
		this.maxIter = maxIter;
	}

	/**
	 * Minimizes the given function.
	 * 
	 * @param f
	 *            The function to be minimized
	 * @param x
	 *            The point from where the search will start. A copy of the array is made.
	 * @return the best point found
	 */
	public double[] minimize(NumericalFunction f, double[] x)
	{
		final int dim = f.getDimension();
		final double typF = f.getTypicalEvaluation();
		final double[] typX = f.getTypicalX();
		final double alpha = 0.0001;
		int consecMax = 0;
		final double maxStep = 1000;

		// With machine epsilon 2^-52 (about 2.22e-16), gradTol is about 6.06e-6 and stepTol about
		// 3.67e-11.
		final double gradTol = Math.pow(MathTools.machineEpsilonDouble(),
			(1.0 / 3.0));
		final double stepTol = Math.pow(MathTools.machineEpsilonDouble(),
			(2.0 / 3.0));

		// The clone keeps the caller's array untouched, since x is perturbed and reassigned below.
		x = x.clone();

		double fval = f.evaluate(x);
		double[] dfval = MathTools.derivative(f, x, fval);
		
		boolean done = true;
		for (int i = 0; i < dim; i++)
		{
			double tmp = Math.abs(dfval[i]);
			// Scaled gradient: |g_i| * max(|x_i|, typX_i) / max(|f|, typF), so the test does not
			// depend on the units of x or f.
			tmp *= Math.max(Math.abs(x[i]), typX[i]);
			
			tmp /= Math.max(Math.abs(fval), typF);
			// The start point is accepted only under a 1000 times tighter tolerance than the one
			// used after steps.
			if (tmp > gradTol * 1E-3)
			{
				done = false;
				break;
			}
		}
		
		if (done)
		{
			return x;
		}

		double tmp = Math.max(Math.abs(fval), typF);
		Matrix hess = new SimpleMatrix(dim, dim);
		for (int i = 0; i < dim; i++)
		{
			// The initial Hessian is diagonal with entries max(|f|, typF) / typX_i^2; for f = 50,
			// typF = 1 and typX_i = 10 the entry is 0.5.
			hess.setEntry(i, i, (tmp / (typX[i] * typX[i])));
		}

		for (int iter = 0; iter < maxIter; iter++)
		{
			// modelHessian modifies hess in place, so any diagonal shift it adds stays in hess for
			// the secant update and later iterations.
			Matrix M_L = modelHessian(f, hess);
			// The negated solution of L L^T s = g is the Newton step; it is used as a column
			// vector, read with getEntry(i, 0).
			Matrix step = new SimpleMatrix(choleskySolve(M_L, dfval), false);
			Matrix tmpNewt = (Matrix) step.clone();

			for (int i = 0; i < dim; i++)
			{
				tmpNewt.setEntry(i, 0, tmpNewt.getEntry(i, 0) / typX[i]);
			}

			// The step length is measured in units of typX, and a step longer than maxStep is
			// shortened to that scaled length.
			double newtlen = tmpNewt.frobeniusNorm();
			if (newtlen > maxStep)
			{
				step.multiply(maxStep / newtlen);
				newtlen = maxStep;
			}
			
			double initSlope = step.getTranspose()
				.product(dfval).getEntry(0, 0);
			double rellength = 0;
			for (int i = 0; i < dim; i++)
			{
				rellength = Math.max(rellength, Math.abs(step.getEntry(i, 0))
					/ Math.max(Math.abs(x[i]), typX[i]));
			}
			// The line search gives up once lambda would move no component by more than stepTol
			// relative to max(|x_i|, typX_i).
			double minLambda = stepTol / rellength;

			double lambda = 1.0;
			double newfval = 0;
			double[] newx = null;
			double lambdaprev = 0;
			double newfvalprev = 0;

			for (;;)
			{
				newx = step.product(lambda).sum(x).toArray();
				
				newfval = f.evaluate(newx);
				
				
				// The Armijo sufficient-decrease test with alpha = 1e-4; an infinite value also
				// ends the search.
				if (Double.isInfinite(newfval)
						|| newfval <= fval + alpha * lambda * initSlope)
				{
					break;
				}
				if (lambda < minLambda)
				{
					return x;
				}
				double ltmp = 0;
				if (lambda == 1)
				{
					// First backtrack minimizes the quadratic through f(0), the slope and f(1);
					// for fval = 10, initSlope = -4, newfval = 12 it gives 4 / 12, about 0.333.
					ltmp = -initSlope / (2 * (newfval - fval - initSlope));
				}
				else
				{
					// Later backtracks fit a cubic through the two most recent trial values and
					// take its minimizer from the (a, b) coefficients.
					double a = (newfval - fval - lambda * initSlope)
							/ (lambda * lambda);
					a -= (newfvalprev - fval - lambdaprev * initSlope)
							/ (lambdaprev * lambdaprev);
					a /= (lambda - lambdaprev);
					double b = -lambdaprev * (newfval - fval - lambda
							* initSlope)
							/ (lambda * lambda);
					b += lambda
							* (newfvalprev - fval - lambdaprev * initSlope)
							/ (lambdaprev * lambdaprev);
					b /= (lambda - lambdaprev);

					double disc = b * b - 3 * a * initSlope;
					if (a == 0)
					{
						ltmp = -initSlope / (2 * b);
					}
					else
					{
						ltmp = (-b + Math.sqrt(disc)) / (3 * a);
					}
					// Only the cubic branch caps the new lambda at half the old one.
					if (ltmp > 0.5 * lambda)
					{
						ltmp = 0.5 * lambda;
					}
				}
				lambdaprev = lambda;
				newfvalprev = newfval;
				// Every new lambda is at least a tenth of the previous one.
				if (ltmp < 0.1 * lambda)
				{
					ltmp = 0.1 * lambda;
				}

				lambda = ltmp;
			}
			// Five consecutive full steps of nearly maxStep length are taken as divergence and
			// raise an exception.
			if (lambda == 1 && newtlen > 0.99 * maxStep)
			{
				if (++consecMax == 5)
				{
					throw new IllegalArgumentException("Divergence");
				}
			}
			else
			{
				consecMax = 0;
			}

			double[] newdfval = MathTools.derivative(f, newx, newfval);
			done = true;
			for (int i = 0; i < dim; i++)
			{
				tmp = Math.abs(newdfval[i]);
				tmp *= Math.max(Math.abs(newx[i]), typX[i]);
				tmp /= Math.max(Math.abs(newfval), typF);
				// Same scaled-gradient test as before the loop, now at gradTol.
				if (tmp > gradTol)
				{
					done = false;
					break;
				}
			}

			if (done)
			{
				return newx;
			}

			done = true;
			for (int i = 0; i < dim; i++)
			{
				tmp = Math.abs(x[i] - newx[i]);
				tmp /= Math.max(Math.abs(newx[i]), typX[i]);
				if (tmp > stepTol)
				{
					done = false;
					break;
				}
			}

			if (done)
			{
				return newx;
			}

			Matrix y = new SimpleMatrix(newdfval, false);
			y.subtract(dfval);

			Matrix step2 = new SimpleMatrix(newx, false);
			step2.subtract(x);
			double steplen = step2.frobeniusNorm();
			double ylen = y.frobeniusNorm();

			double tmp1 = step2.getTranspose().product(y).getEntry(0, 0);

			// The update runs only with positive curvature s·y that is not negligible compared
			// with |s||y|, which keeps hess positive definite.
			if (tmp1 > 0
				&& tmp1 >= Math.sqrt(MathTools.machineEpsilonDouble()) * steplen
					* ylen)
			{
				double tol = Math.sqrt(f.getPrecision());
				Matrix hs = hess.product(step2);
				// The update is skipped only when every component of y - Hs lies within the
				// gradient noise level sqrt(precision) * max(|g_i|, |g_new_i|).
				boolean skipUpdate = true;
				for (int i = 0; i < dim; i++)
				{
					if (Math.abs(y.getEntry(i, 0) - hs.getEntry(i, 0)) >= tol
							* Math.max(Math.abs(dfval[i]), Math
								.abs(newdfval[i])))
					{
						skipUpdate = false;
					}
				}
				if (!skipUpdate)
				{
					double tmp2 = step2.getTranspose().product(hs)
						.getEntry(0, 0);
					// BFGS-style rank-two correction: removes the Hs term weighted by s·Hs and
					// adds the y term weighted by s·y.
					hess.subtract(hs.product(hs.getTranspose()).coefficient(
						tmp2));
					hess.add(y.product(y.getTranspose()).coefficient(tmp1));

				}
			}
			x = newx;
			fval = newfval;
			dfval = newdfval;
		}
		return x;
	}

	private double[] lowerTriangularSolve(Matrix lowerTriangular, double[] v)
	{
		// Forward substitution solving L x = v, row by row from the top.
		double[] x = new double[v.length];
		for (int i = 0; i < v.length; i++)
		{
			x[i] = v[i];
			for (int j = 0; j < i; j++)
			{
				x[i] -= lowerTriangular.getEntry(i, j) * x[j];
			}
			x[i] /= lowerTriangular.getEntry(i, i);
		}
		return x;
	}

	private double[] lowerTriangularTransposeSolve(Matrix lowerTriangular,
			double[] v)
	{
		// Back substitution solving L^T x = v, reading L(j, i) for the transposed entry.
		double[] x = new double[v.length];
		for (int i = v.length - 1; i >= 0; i--)
		{
			x[i] = v[i];
			for (int j = i + 1; j < v.length; j++)
			{
				x[i] -= lowerTriangular.getEntry(j, i) * x[j];
			}
			x[i] /= lowerTriangular.getEntry(i, i);
		}
		return x;
	}

	private double[] choleskySolve(Matrix lowerTriangular, double[] v)
	{
		v = lowerTriangularSolve(lowerTriangular, v);
		v = lowerTriangularTransposeSolve(lowerTriangular, v);

		for (int i = 0; i < v.length; i++)
		{
			v[i] = -v[i];
		}
		return v;
	}

	private Matrix modelHessian(NumericalFunction f, Matrix hess)
	{
		final int dim = hess.numRows();
		final double[] typX = f.getTypicalX();
		double mu = 0;

		for (int i = 0; i < dim; i++)
		{
			for (int j = 0; j < dim; j++)
			{
				// Scaling by typX_i * typX_j turns hess into the Hessian in units of the typical
				// x, undone after factoring.
				hess.setEntry(i, j, ((hess.getEntry(i, j) * typX[i]) * typX[j]));
			}
		}

		double maxDiag;
		double maxOff;
		double maxOffL;
		double minDiag;
		double maxPosDiag;

		double sdd;

		double maxEv;
		double minEv;
		double offRow;
			
		double sqrtEps = Math.sqrt(MathTools.machineEpsilonDouble());

		/*
		 * find the minimum and maximum diagonal entries
		 */
		minDiag = hess.getEntry(0, 0);
		maxDiag = hess.getEntry(0, 0);
		for (int i = 1; i < dim; i++)
		{
			minDiag = Math.min(minDiag, hess.getEntry(i, i));
			maxDiag = Math.max(maxDiag, hess.getEntry(i, i));
		}
		
		maxPosDiag = Math.max(maxDiag, 0);
		// A diagonal that is not clearly positive is raised; for diagonal {4, -1}, mu = 2 * 5 *
		// sqrtEps + 1, just over 1.
		if (minDiag <= sqrtEps * maxPosDiag)
		{
			mu = 2 * (maxPosDiag - minDiag) * sqrtEps - minDiag;
				
			maxDiag += mu;
		}
		else
		{
			mu = 0;
		}

		maxOff = 0;
		for (int i = 0; i < dim; i++)
		{
			for (int j = i + 1; j < dim; j++)
			{
				maxOff = Math.max(maxOff, Math.abs(hess.getEntry(i, j)));
			}
		}

		// Large off-diagonal entries raise mu further so that the largest diagonal entry exceeds
		// the largest off-diagonal one.
		if (maxOff * (1 + 2 * sqrtEps) > maxDiag)
		{
			mu += maxOff - maxDiag + 2 * sqrtEps * maxOff;
			maxDiag = maxOff * (1 + 2 * sqrtEps);
		}

		// An all-zero model falls back to the identity shift mu = 1.
		if (maxDiag == 0)
		{
			mu = 1;
			maxDiag = 1;
		}

		if (mu > 0)
		{
			for (int i = 0; i < dim; i++)
			{
				hess.setEntry(i, i, hess.getEntry(i, i) + mu);
			}
		}

		maxOffL = Math.sqrt(Math.max(maxDiag, maxOff / (double) dim));
			
		// first decomposition, only used to determine maxAdd
		choleskyDecomposition(hess, maxOffL);
				
		// If the first factorization needed additions, Gershgorin bounds give an estimate of the
		// smallest eigenvalue, and the shift is that estimate's deficit, capped by maxAdd.
		if (maxAdd > 0)
		{
			maxEv = hess.getEntry(0, 0);
			minEv = hess.getEntry(0, 0);
			for (int i = 0; i < dim; i++)
			{
				offRow = 0;
				for (int j = 0; j < dim; j++)
				{	
					if (j != i)
					{
						offRow += (Math.abs(hess.getEntry(i, j)));
					}
				}
					
				maxEv = Math.max(maxEv, hess.getEntry(i, i) + offRow);	
				minEv = Math.min(minEv, hess.getEntry(i, i) - offRow);
			}
				
			sdd = (maxEv - minEv) * sqrtEps - minEv;
			sdd = Math.max(sdd, 0);
			mu = Math.min(maxAdd, sdd);
				
			for (int i = 0; i < dim; i++)
			{
				hess.setEntry(i, i, hess.getEntry(i, i) + mu);
			}
		}
		
			
		/*
		 * compute the decomposition a second time
		 */
		Matrix M_L = choleskyDecomposition(hess, 0);
				
		for (int i = 0; i < dim; i++)
		{
			for (int j = 0; j < dim; j++)
			{
				// Undo the scaling so hess stays in the units of x; the rows of the factor are
				// divided by typX_i to match.
				hess.setEntry(i, j, hess.getEntry(i, j) / typX[i] / typX[j]);
			}
		}

		for (int i = 0; i < dim; i++)
		{
			for (int j = 0; j <= i; j++)
			{
				M_L.setEntry(i, j, M_L.getEntry(i, j) / typX[i]);
			}
		}

		return M_L;
	}

	/**
	 * Do a Cholesky decomposition.
	 * @param hess the matrix to decompose
	 * @param maxOffL bound on the entries of the factor, or 0 to derive it from the diagonal of the matrix
	 * @return the factor matrix in the Cholesky decomposition
	 */
	public Matrix choleskyDecomposition(Matrix hess, double maxOffL)
	{
		final int dim = hess.numRows();
		double minLjj;
		double sum;
		Matrix M_L;
		
		// minL comes from the incoming maxOffL, so it is 0 when maxOffL is passed as 0.
		double minL = Math.pow(MathTools.machineEpsilonDouble(), 0.25) * maxOffL;
		
		if (maxOffL == 0)
		{
			for (int i = 0; i < dim; i++)
			{
				maxOffL = Math.max(maxOffL, Math.abs(hess.getEntry(i, i)));
			}
			maxOffL = Math.sqrt(maxOffL);
		}
		
		double minL2 = Math.sqrt(MathTools.machineEpsilonDouble()) * maxOffL;
		maxAdd = 0.0;
				

		M_L = new SimpleMatrix(dim, dim);

		for (int j = 0; j < dim; j++)
		{
			sum = 0;
			for (int i = 0; i < j; i++)
			{
				sum += (M_L.getEntry(j, i) * M_L.getEntry(j, i));
			}
			M_L.setEntry(j, j, hess.getEntry(j, j) - sum);
			minLjj = 0;
			
			for (int i = j + 1; i < dim; i++)
			{
				sum = 0;
				for (int k = 0; k < j; k++)
				{
					sum += (M_L.getEntry(i, k) * M_L.getEntry(j, k));
				}
				M_L.setEntry(i, j, hess.getEntry(j, i) - sum);
				minLjj = Math.max(Math.abs(M_L.getEntry(i, j)), minLjj);
			}
			
			// Lower bound for the pivot: the column's largest off-diagonal entry divided by
			// maxOffL, at least minL; this keeps the factor's entries bounded.
			minLjj = Math.max(minLjj / maxOffL, minL);
			
						
			if (M_L.getEntry(j, j) > (minLjj * minLjj))
			{
				M_L.setEntry(j, j, Math.sqrt(M_L.getEntry(j, j)));
			}
			else
			{
				// A pivot that is too small or negative is replaced by minLjj, at least minL2, and
				// its shortfall is recorded in maxAdd.
				if (minLjj < minL2)
				{
					minLjj = minL2;
				}
				
				maxAdd = Math.max(maxAdd, (minLjj * minLjj) - M_L.getEntry(j, j));
				M_L.setEntry(j, j, minLjj);
			}
							
			for (int i = j + 1; i < dim; i++)
			{
				// The subdiagonal entries of column j are divided by the final pivot, as in a
				// standard Cholesky step.
				M_L.setEntry(i, j, M_L.getEntry(i, j) / M_L.getEntry(j, j));
			}
		}

		return M_L;
	}
}
