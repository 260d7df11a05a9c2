/*
 * Stores a pairwise table as a double[][] array. getValue reads a cell, and for a symmetric table
 * it reads cells above the diagonal from their mirror below it. The stored double is also the
 * magnitude, so relative magnitudes scale the values directly.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.pairwisecomparison.SimpleDoublePairwiseComparisonTableValue;

import java.io.ObjectStreamException;

final public class SimpleDoublePairwiseComparisonTable extends AbstractPairwiseComparisonTable implements DoublePairwiseComparisonTable, Replaceable {

	/**
	 * When the table is symmetric, only cells with row >= column are read, so row i needs only i +
	 * 1 entries.
	 */
	private double[][] values;

	public SimpleDoublePairwiseComparisonTable(String name, String description, int size, boolean isSymmetric, double[][] values, double minimumMagnitude, double maximumMagnitude) {
		super(name, description, size, isSymmetric, minimumMagnitude, maximumMagnitude);
		this.values = values;
	}

	@Override
	public double getValue(int row, int column) {
		// Example: on a symmetric table, getValue(1, 3) reads values[3][1]; there is no index
		// check here, unlike getRelativeMagnitude.
		if (isSymmetric() && row < column) {
			return values[column][row];
		} else {
			return values[row][column];
		}
	}

	@Override
	protected double getMagnitude(int row, int column) {
		return getValue(row, column);
	}

	/*
	 * Persistence hooks
	 */

	public SimpleDoublePairwiseComparisonTable() {

	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		SimpleDoublePairwiseComparisonTableValue scts = new SimpleDoublePairwiseComparisonTableValue();
		// The shared fields go in through the base class, and then the array is added.
		super.writeReplace(scts);
		scts.values = values;
		return scts;
	}

	public void restoreState(Object replace) throws ObjectStreamException {
		SimpleDoublePairwiseComparisonTableValue scts = (SimpleDoublePairwiseComparisonTableValue) replace;

		// The base fields are restored first, then the array from the same value object.
		super.restoreState(scts);

		this.values = scts.values;
	}


}
