package com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

/**
 * A square table of values comparing each pair of a number of items (e.g. sequences).
 */
public interface PairwiseComparisonTable extends Named, Described {

	/**
	 * The number of items compared; the table has this many rows and columns.
	 */
	public int getSize();

	/**
	 * The smallest magnitude of the table's values.
	 */
	public double getMinimumMagnitude();

	/**
	 * The largest magnitude of the table's values.
	 */
	public double getMaximumMagnitude();

	/**
	 * The magnitude of a cell, scaled from the minimum (0) to the maximum (1) magnitude.
	 */
	public double getRelativeMagnitude(int row, int column);
}
