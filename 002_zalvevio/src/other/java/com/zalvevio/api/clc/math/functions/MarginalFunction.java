/*
 * Presents a function restricted to chosen coordinates, with its own dimension and the scaling
 * copied from the wrapped function. evaluate writes its inputs into the array given by setX, so
 * setX must be called first.
 */
package com.zalvevio.api.clc.math.functions;

public class MarginalFunction extends NumericalFunction {

	private int[] coors;
	private double[] x;

	public MarginalFunction(NumericalFunction function, int coor) {
		this(function, new int[] {coor});
	}

	public MarginalFunction(NumericalFunction function, int[] coors) {
		super(coors.length);
		this.coors = coors;
		precision = function.precision;
		typF = function.typF;
		for (int i = 0; i < coors.length; i++)
			typX[i] = function.typX[coors[i]];
	}

	public void setX(double[] x) {
		this.x = x;
	}

	@Override
	public double evaluate(double [] inputX) {
		for (int i = 0; i < coors.length; i++)
			x[coors[i]] = inputX[i];
		return 0.0;
	}

}
