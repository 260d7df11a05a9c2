/*
 * Adds column selection to export plugins: getParameters creates and stores the column-selection
 * parameters, and createColumnSkipModel later turns them into a per-column skip decision for a
 * given table. Until getParameters has been called the stored parameters are null and every column
 * is exported. When a column subset is requested, checkParametersAndInput reports each input that
 * is not tabular.
 */
package com.zalvevio.api.clc.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ColumnSelectableExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;

import java.util.Arrays;
import java.util.List;

public abstract class ColumnSelectableExportPlugin extends ExportPlugin {
	public static final ColumnSelectableExportPlugin EMPTY = new EmptyColumnSelectableExportPlugin();

	/**
	 * Written by getParameters and read by the selection methods, so the latest getParameters call
	 * decides what later exports skip.
	 */
	private ColumnSelectableExportAlgoParameters columnSelectableExportAlgoParameters;

	@Override
	public final ColumnSelectableExportAlgoParameters getParameters(AlgoParameters input) {
		columnSelectableExportAlgoParameters = new ColumnSelectableExportAlgoParameters(input, true);
		return columnSelectableExportAlgoParameters;
	}

	@Override
	public void checkParametersAndInput(ClcObject[] objects, ExportAlgoParameters parameters, Target<String> target) {
		for (ClcObject object : objects) {
			if (!(object instanceof Tabular) && !exportAllColumns()) {
				target.put("Input object [" + object.getName() + "] is not supported for column specific exporting.");
			}
		}
	}

	private boolean exportAllColumns() {
		if (columnSelectableExportAlgoParameters == null) {
			return true;
		}
		return columnSelectableExportAlgoParameters.exportAllColumns.get();
	}

	private List<String> getColumnsToExport() {
		if (columnSelectableExportAlgoParameters == null) {
			return null;
		}

		List<String> columnsToExport = columnSelectableExportAlgoParameters.columnsToExport.getAll();
		// Splits on a comma plus at most one whitespace, so "Name, Length" yields Name and Length,
		// while "Name,  Length" keeps one leading space on the second name.
		if (columnsToExport.size() == 1) {
			// A single entry may hold a comma-separated list of column names.
			return Arrays.asList(columnsToExport.get(0).split(",\\s?"));
		}

		return columnsToExport;
	}

	public final ColumnSkipModel createColumnSkipModel(ClcTableModel tableModel) {
		final ColumnSkipModel skipModel;
		if (exportAllColumns()) {
			skipModel = new SkipNoneModel();
		} else {
			// getColumnsToExport returns null only when parameters are null, and then
			// exportAllColumns is true, so this branch always receives a list.
			skipModel = new SkipSelectedModel(tableModel, getColumnsToExport());
		}
		return skipModel;
	}

	public interface ColumnSkipModel {
		boolean skip(int column);
	}

	private static final class SkipNoneModel implements ColumnSkipModel {
		@Override
		public boolean skip(int column) {
			return false;
		}
	}

	private static final class SkipSelectedModel implements ColumnSkipModel {
		private final boolean[] skip;

		/**
		 * Matching is by exact, case-sensitive name: a column whose name is absent from the list
		 * is skipped, and listed names that match no column are ignored.
		 */
		private SkipSelectedModel(ClcTableModel tableModel, List<String> columnsToExport) {
			skip = new boolean[tableModel.getColumnCount()];
			for (int i = 0; i < tableModel.getColumnCount(); i++) {
				skip[i] = !columnsToExport.contains(tableModel.getColumnName(i));
			}
		}

		@Override
		public boolean skip(int column) {
			// The column index must lie within the column count of the table this model was built
			// for.
			return skip[column];
		}
	}
}
