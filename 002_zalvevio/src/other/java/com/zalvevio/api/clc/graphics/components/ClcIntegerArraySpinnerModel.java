package com.zalvevio.api.clc.graphics.components;

import java.util.Arrays;

import javax.swing.SpinnerNumberModel;

/**
 * values must be sorted ascending for binarySearch, and must be non-empty, or the constructor
 * throws.
 */
public class ClcIntegerArraySpinnerModel extends SpinnerNumberModel {
	private static final long serialVersionUID = -7914444796574976922L;
	private final int[] values;
	
	/**
	 * @param defaultIndex index in values used as default, values and defaultIndex is needed to specify minimum and maximum valid values for the spinner
	 */
	public ClcIntegerArraySpinnerModel(int[] values, int defaultIndex) {
		super(values[defaultIndex], values[0], values[values.length - 1], 1);
		this.values = values;
	}
	
	@Override
	public Object getNextValue() {
		int cur = ((Number) getValue()).intValue();
		// Finds the smallest value above cur. Example: values {1,2,5,10} and cur 2: searching 3
		// gives -3, index 2, which is 5. At 10 the index is clamped and 10 is returned instead of
		// null.
		int index = Arrays.binarySearch(values, cur + 1);
		if (index < 0) { // means was not found, returned as -(insertion point) - 1
			index = -(index+1);
		}
		if (index > values.length - 1) {
			index = values.length - 1;
		}
		return Integer.valueOf(values[index]);
	}
	
	@Override
	public Object getPreviousValue() {
		int cur = ((Number) getValue()).intValue();
		// Largest value below cur: with cur 5, searching 4 gives insertion point 2, index 1, which
		// is 2.
		int index = Arrays.binarySearch(values, cur - 1);
		if (index < 0) { // means was not found, returned as -(insertion point) - 1
			index = -(index+1);
			index = index - 1; // insertion point is 1 larger than wanted..
		}
		if (index < 0) {
			index = 0;
		}
		return Integer.valueOf(values[index]);
	}

}
