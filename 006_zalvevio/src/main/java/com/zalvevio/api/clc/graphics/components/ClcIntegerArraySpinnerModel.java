package com.zalvevio.api.clc.graphics.components;

import java.util.Arrays;

import javax.swing.SpinnerNumberModel;

/**
 * A spinner that can use integers from an integer array.
 * <p>
 * The integer array must be sorted and at least contain integers that allows the model to work without errors,
 * because availability of such integers is not checked.
 * Besides that NO checks are made at validity of the code.
 *
 */
public class ClcIntegerArraySpinnerModel extends SpinnerNumberModel
{
	private static final long serialVersionUID = -7914444796574976922L;
	
	/**
	 * The full underlying set of integers defining the allowed values of the spinner
	 */
	private final int[] values;
	
	/**
	 * Creates a new spinner with the values given as input
	 * @param values the underlying set of integers defining the allowed values of the spinner. 
	 *        These must be sorted and existing; no checks are made
	 * @param startIndex the index of the initial value in the input array of values
	 */
	public ClcIntegerArraySpinnerModel(final int[] values, final int startIndex)
	{
		// Since first <= values[startIndex] <= last holds for any sorted array, the range check of
		// SpinnerNumberModel passes for any valid startIndex.
		super(values[startIndex],
				values[0],
				values[values.length - 1],
		1);  // Not used, must just be a range-safe number
		// The array is kept, not copied, so later changes to it change the allowed values.
		this.values = values;
	}

	/**
	 * Returns the next value in the sorted list following the current value. If there is no such value,
	 * the last element in the list is returned.
	 * 
	 * @return the next value in the sorted list following the current value, or the last element in the list
	 * if there is no such value.
	 */
	@Override
	public Object getNextValue()
	{
		final int number = ((Number) getValue()).intValue();
		// Searching for number + 1 finds the smallest entry above the current value: from 5 in {1,
		// 5, 10}, 6 is missing, giving insertion point 2 and value 10.
		int index = Arrays.binarySearch(values, number + 1);
		if (index < 0) {
			index = -(index + 1);
		}
		if (index > values.length - 1) {
			// Past the last entry the spinner stays at the maximum instead of returning null.
			index = values.length - 1;
		}
		return values[index];
	}

	/**
	 * Returns the next value in the sorted list before the current value. If there is no such value,
	 * the first element in the list is returned.
	 * 
	 * @return the next value in the sorted list before the current value, or the first element in the list
	 * if there is no such value.
	 */
	@Override
	public Object getPreviousValue()
	{
		final int number = ((Number) getValue()).intValue();
		// Mirror image: from 5 in {1, 5, 10}, 4 gives insertion point 1, so index 0 and value 1.
		int index = Arrays.binarySearch(values, number - 1);
		if (index < 0) {
			index = -(index + 1);
			index--;
		}
		if (index < 0) {
			index = 0;
		}
		return values[index];
	}
}
