package com.zalvevio.api.clc.datatypes.bioinformatics.smallRna;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;

public interface StatisticalComparisonTable extends StatisticalComparison {
	/**
	 *  Create a new copy of this table containing only entries selected in provided array. The default implementation returns null.
	 * @param selectedRowsArray an array of indices - which entries to copy
	 * @return a copy of this table containing only entries selected in provided array, or null if not supported
	 */
	public default StatisticalComparisonTable copyFromSelectedRows(int[] selectedRowsArray) {
		// Callers must handle null: an implementation that does not override this reports that
		// copying is unsupported this way, not by throwing.
		return null;
	}
}
