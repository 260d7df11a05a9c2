package com.zalvevio.api.clc.graphics.components;

import java.util.Arrays;

import javax.swing.SpinnerNumberModel;

/**
 * A {@link SpinnerNumberModel} with defined values (based on a double array).
 */
public final class ClcDoubleArraySpinnerModel extends SpinnerNumberModel
{
	private static final long serialVersionUID = -2216589903882431167L;
	
	/**
	 * The defined values of the model
	 */
	private final double[] values;

	/**
	 * Creates a new model with a set of values and an initial value.
	 * It is assumed that the values are given in increasing order
	 * 
	 * @param values a set of values in increasing order
	 * @param initialValue the initial value
	 */
	public ClcDoubleArraySpinnerModel(final double[] values, final double initialValue)
	{
		// SpinnerNumberModel throws IllegalArgumentException unless first value <= initialValue <=
		// last value. An empty array fails earlier on values[0].
		super(initialValue, 
				values[0],
				values[values.length - 1],
				1D);  // Not used, must just be a range-safe number
		this.values = values;
	}

	@Override
	public Object getPreviousValue()
	{
		final double number = ((Number)getValue()).doubleValue();
		int index = Arrays.binarySearch(values, number);
		if (index < 0)
		{
			// A value between entries becomes the index of the next larger entry, so the entry
			// before it is returned: 3.0 in {1.0, 2.5, 5.0} gives 2.5.
			index = -(index + 1);
		}
		if (index <= 0)
		{
			// null tells the spinner there is no smaller value.
			return null;
		}
		else
		{
			return values[index - 1];
		}
	}

	@Override
	public Object getNextValue()
	{
		final double number = ((Number)getValue()).doubleValue();
		int index = Arrays.binarySearch(values, number);
		if (index < 0)
		{
			index = -(index + 1);
			index--;
		}
		if (index >= values.length - 1)
		{
			return null;
		}
		else
		{
			return values[index + 1];
		}
	}

}
