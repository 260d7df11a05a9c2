package com.zalvevio.api.clc.math.functions;

import java.util.Arrays;

public abstract class NumericalFunction {
	/**
	 * Relative accuracy of evaluate. Gradient steps use its square root and Hessian steps its cube
	 * root.
	 */
	protected double precision = MathTools.machineEpsilonDouble();
	protected double typF = 1.0;
	protected double typX[]; // Typical magnitude of each argument, used for scaling

	protected int dimension;

	public NumericalFunction(int dimension) {
		this.dimension = dimension;
		typX  = new double[dimension];
		Arrays.fill(typX,1.0);
	}

	/**
	 * Evaluates the function at x.
	 *
	 * @param x the point to evaluate at
	 * @return the function value at x
	 */
	public abstract double evaluate(double[] x);

	public double getPrecision() {
		return precision;
	}

	public double getTypicalEvaluation() {
		return typF;
	}

	/**
	 * Returns the internal array. Entries are used as divisors, so they must be nonzero.
	 */
	public double[] getTypicalX() {
		return typX;
	}

        public int getDimension() {
		return dimension;
	}

}
