/*
 * Lets an exporter supply a table model for an object and build its own parsed parameters. By
 * default only Tabular objects count as supporting column selection, and implementers may override
 * that test.
 */
package com.zalvevio.api.clc.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ColumnSelectableExportAlgoParameters;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;

public interface ColumnSelectableExporter {
	ClcTableModel getTableModel(ClcObject o, boolean localEnvironment);

	ColumnSelectableExportAlgoParameters getParameters(AlgoParameters parameters);

	default boolean supportsColumnSelection(ClcObject o) {
		return o instanceof Tabular;
	}
}
