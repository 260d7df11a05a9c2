/*
 * Supplies the header names of a local table file as token values. The file is imported through
 * the table accessor's own import routine.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.support.LocalFileDynamicTokenKeyStrategy;
import com.zalvevio.api.clc.util.tabular.TabularImport;
import com.zalvevio.api.clc.util.tabular.TabularImportException;
import com.zalvevio.api.clc.util.tabular.TabularInterpreter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class TableFileColumnsDynamicTokenKeyStrategy extends LocalFileDynamicTokenKeyStrategy {

	public TableFileColumnsDynamicTokenKeyStrategy(FileKey tableFile) {
		super(tableFile);
	}

	@Override
	protected List<String> getValuesFromFile(File file) throws TabularImportException {
		// Try-with-resources closes the import once the headers are read or a failure occurs.
		try (TabularImport tabularImport =
				TableFileSequenceValuesAccessor.importTable(file, NullActivity.INSTANCE)) {
			TabularInterpreter interpreter = tabularImport.getInterpreter();
			int columnCount = interpreter.getColumnCount();
			List<String> result = new ArrayList<>(columnCount);

			// Produces one entry per column in column order, with headers kept as returned,
			// including blank or repeated ones.
			for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
				String header = tabularImport.getHeader(columnIndex);
				result.add(header);
			}

			return result;
		}
	}
}
