package com.zalvevio.api.clc.math.functions;

/**
 * A generic class for manipulating and evaluating marginal functions.
 *
 */
public class MarginalFunction extends NumericalFunction
{
	private int [] coors;
	private double [] x;
	
	/**
	 * Creates a new instance which modifies the given function to the specified marginal.
	 * @param f the joint function
	 * @param coor the coordinate of the marginal
	 */
	public MarginalFunction (NumericalFunction f, int coor)
	{
		this (f, new int [] {coor});
	}
	
	/**
	 * Creates a new instance which modifies the given function to the specified marginal.
	 * @param f the joint function
	 * @param coors the coordinates of the marginal
	 */
	public MarginalFunction (NumericalFunction f, int [] coors)
	{
		// Each entry of coors must be a valid coordinate of f. Precision, typF and the typical x
		// of the chosen coordinates are taken from f.
		super (coors.length);
		this.coors = coors;
		precision = f.precision;
		typF = f.typF;
		for (int i = 0; i < coors.length; i++)
		{
			typX[i] = f.typX[coors[i]];
		}
	}	
	
	/**
	 * Sets the default value of x.
	 * @param x the default values
	 */
	public void setX (double [] x)
	{
		// The array is kept, not copied. evaluate writes the marginal coordinates into it, so setX
		// must be called before evaluate.
		this.x = x;
	}
	
	@Override
	public double evaluate (final double [] x)
	{
		for (int i = 0; i < coors.length; i++)
		{
			this.x[coors[i]] = x[i];
		}
		return 0;
	}
}
