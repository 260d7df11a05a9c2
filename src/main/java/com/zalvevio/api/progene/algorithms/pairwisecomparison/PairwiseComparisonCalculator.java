package com.zalvevio.api.progene.algorithms.pairwisecomparison;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.PairwiseComparisonTable;

/**
 * Computes one value for every pair of the elements of an object (such as the sequences of an
 * alignment) and collects them in a table.
 */
public interface PairwiseComparisonCalculator {

	/**
	 * @param object the object whose elements are compared
	 * @param size the number of elements
	 * @param title the title of the table
	 * @param description the description of the table
	 * @return the table of values
	 */
	PairwiseComparisonTable createPairwiseComparisonTable(ClcObject object, int size, String title, String description);
}
