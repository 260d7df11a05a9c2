/*
 * Base for export plugins that can limit an export to chosen columns of tabular inputs.
 * getParameters stores the parsed parameters on the instance, and later calls read them:
 * exportAllColumns and createColumnSkipModel decide which columns survive, and
 * checkParametersAndInput reports inputs that cannot be limited. When the export-view option is
 * set, getAlternativeInputObjects replaces the inputs with an object loaded from the view file and
 * registers it as temporary, so that dispose can release it. getParameters must run before the
 * skip model is built, or no column selection takes effect.
 */
package com.zalvevio.api.clc.exportplugins;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ColumnSelectableExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ColumnSelectableExportPlugin extends ExportPlugin implements ColumnSelectableExporter {
	public static final ColumnSelectableExportPlugin EMPTY = new EmptyColumnSelectableExportPlugin();
	private final TemporaryObjectManager tom = new TemporaryObjectManager();
	private final Set<ClcObject> temporaryObjects = new HashSet();
	/**
	 * This stays null until getParameters runs; exportAllColumns treats null as exporting
	 * everything, and getParameters() throws.
	 */
	private ColumnSelectableExportAlgoParameters columnSelectableExportAlgoParameters;

	public ColumnSelectableExportPlugin() {
	}

	public ColumnSelectableExportAlgoParameters getParameters(AlgoParameters parameters) {
		this.columnSelectableExportAlgoParameters = this.createParameters(parameters);
		return this.columnSelectableExportAlgoParameters;
	}

	protected ColumnSelectableExportAlgoParameters createParameters(AlgoParameters parameters) {
		return new ColumnSelectableExportAlgoParameters(parameters);
	}

	public void checkParametersAndInput(ClcObject[] input, ExportAlgoParameters parameters, Target<String> problems) {
		ClcObject[] inputs = input;
		int inputCount = input.length;

		for(int index = 0; index < inputCount; ++index) {
			ClcObject inputObject = inputs[index];
			// An input that is not Tabular (per the default supportsColumnSelection) is only a
			// problem when a column subset is requested; each such input adds one message.
			if (!this.supportsColumnSelection(inputObject) && !this.exportAllColumns()) {
				problems.put("Input object [" + inputObject.getName() + "] is not supported for column specific exporting.");
			}
		}

	}

	public void dispose() {
		// Each temporary object got one usage increase in getAlternativeInputObjects, so one
		// decrease here balances it before the manager disposes it.
		this.temporaryObjects.forEach((obj) -> {
			obj.decreaseUsage();
			this.tom.disposeClcObject(obj);
		});
		this.tom.disposeAll();
	}

	public ClcTableModel getTableModel(ClcObject o, boolean localEnvironment) {
		return this.getTableModel(o);
	}

	public abstract ClcTableModel getTableModel(ClcObject o);

	public List<ClcObject> getAlternativeInputObjects(ExportAlgoParameters parameters) {
		if (parameters instanceof ColumnSelectableExportAlgoParameters) {
			ColumnSelectableExportAlgoParameters params = (ColumnSelectableExportAlgoParameters)parameters;
			if ((Boolean)params.exportView.get()) {
				List<ClcObject> inputObjects = new ArrayList(1);
				ClcObject inputObject = params.exportViewFile.getClcObject(this.getApplicationContext());
				// If the view file yields no object, the plugin falls back to the inputs that the
				// superclass supplies.
				if (inputObject != null) {
					this.tom.registerClcObject(inputObject);
					this.temporaryObjects.add(inputObject);
					inputObject.increaseUsage();
					inputObjects.add(inputObject);
					return inputObjects;
				}
			}
		}

		return super.getAlternativeInputObjects(parameters);
	}

	protected boolean exportAllColumns() {
		if (this.columnSelectableExportAlgoParameters == null) {
			return true;
		} else if ((Boolean)this.columnSelectableExportAlgoParameters.exportView.get()) {
			return true;
		} else {
			return (Boolean)this.columnSelectableExportAlgoParameters.exportAllColumns.get();
		}
	}

	private List<String> getColumnsToExport() {
		return getColumnsToExport(this.columnSelectableExportAlgoParameters);
	}

	public static List<String> getColumnsToExport(ColumnSelectableExportAlgoParameters parameters) {
		if (parameters == null) {
			return null;
		} else {
			List<String> columnsToExport = parameters.columnsToExport.getAll();
			// A single entry is read as a comma list with at most one space after each comma, so
			// "name, length,score" becomes [name, length, score]; several entries are used as
			// given.
			if (columnsToExport.size() == 1) {
				columnsToExport = Arrays.asList(((String)columnsToExport.get(0)).split(",\\s?"));
			}

			return columnsToExport;
		}
	}

	protected ColumnSelectableExportAlgoParameters getParameters() {
		if (this.columnSelectableExportAlgoParameters == null) {
			throw new IllegalStateException("Expected parameters to have been set");
		} else {
			return this.columnSelectableExportAlgoParameters;
		}
	}

	private static final class SkipSelectedModel implements ColumnSkipModel {
		private final boolean[] skip;

		private SkipSelectedModel(ClcTableModel table, List<String> columnsToExport) {
			// Columns are matched by exact name, so every column that shares a listed name is
			// kept, and listed names absent from the table have no effect.
			this.skip = new boolean[table.getColumnCount()];

			for(int x = 0; x < table.getColumnCount(); ++x) {
				this.skip[x] = !columnsToExport.contains(table.getColumnName(x));
			}

		}

		public boolean skip(int columnIndex) {
			return this.skip[columnIndex];
		}
	}

	private static final class SkipNoneModel implements ColumnSkipModel {
		public boolean skip(int columnIndex) {
			return false;
		}
	}

	public interface ColumnSkipModel {
		boolean skip(int columnIndex);
	}

	/**
	 * A new model is built per table; the selected-column model fixes its flags for that table's
	 * column count.
	 */
	public final ColumnSkipModel createColumnSkipModel(ClcTableModel table) {
		ColumnSkipModel model;
		if (this.exportAllColumns()) {
			model = new SkipNoneModel();
		} else {
			List<String> columnsToExport = this.getColumnsToExport();
			model = new SkipSelectedModel(table, columnsToExport);
		}

		return model;
	}
}
