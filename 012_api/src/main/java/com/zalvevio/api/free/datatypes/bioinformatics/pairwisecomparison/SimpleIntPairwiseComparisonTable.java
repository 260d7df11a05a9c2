/*
 * Stores a pairwise table as an int[][] array. getValue reads a cell, and for a symmetric table it
 * reads cells above the diagonal from their mirror below it. The magnitude is that int widened to
 * double, so relative magnitudes scale the stored counts.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.pairwisecomparison.SimpleIntPairwiseComparisonTableValue;

import java.io.ObjectStreamException;

final public class SimpleIntPairwiseComparisonTable extends AbstractPairwiseComparisonTable implements IntPairwiseComparisonTable, Replaceable {

	/**
	 * When the table is symmetric, only cells with row >= column are read, so row i needs only i +
	 * 1 entries.
	 */
	private int[][] values;

	public SimpleIntPairwiseComparisonTable(String name, String description, int size, boolean isSymmetric, int[][] values, double minimumMagnitude, double maximumMagnitude) {
		super(name, description, size, isSymmetric, minimumMagnitude, maximumMagnitude);
		this.values = values;
	}

	@Override
	public int getValue(int row, int column) {
		// Example: on a symmetric table, getValue(0, 2) reads values[2][0]; indices are not
		// checked here.
		if (isSymmetric() && row < column) {
			return values[column][row];
		} else {
			return values[row][column];
		}
	}

	@Override
	protected double getMagnitude(int row, int column) {
		// Widening int to double is exact for every int value.
		return getValue(row, column);
	}

	/*
	 * Persistence hooks
	 */

	public SimpleIntPairwiseComparisonTable() {

	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		SimpleIntPairwiseComparisonTableValue scts = new SimpleIntPairwiseComparisonTableValue();
		// The shared fields go in through the base class, and then the array is added.
		super.writeReplace(scts);
		scts.values = values;
		return scts;
	}

	public void restoreState(Object replace) throws ObjectStreamException {
		SimpleIntPairwiseComparisonTableValue scts = (SimpleIntPairwiseComparisonTableValue) replace;

		// The base fields are restored first, then the array from the same value object.
		super.restoreState(scts);

		this.values = scts.values;
	}


}
