/*
 * Exports tables as tab-delimited text. The class overrides hooks of XsvExportPlugin that supply
 * the table model for each object, the parameter object and the write step. The write step calls
 * TableModelCSVWriter with a tab as the separator. TsvAnnotationExportPlugin extends this class,
 * replacing getTableModel and the accepted types while keeping the write step.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.base.algo.export.table.MultipleTablesExportParameters;
import com.zalvevio.api.clc.base.algo.export.table.TsvExportParameters;
import com.zalvevio.api.clc.exportplugins.TableModelCSVWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class TsvExportPlugin extends XsvExportPlugin {

	public static final String CLASSKEY = "tsv";
	/**
	 * createFileFilter returns this one shared static instance rather than a new filter each time.
	 */
	public static final ClcFileFilter FILE_FILTER = new ClcFileFilter(
			new String[] { "txt" }, "Table Tab delimited text (.txt)");

	protected ClcFileFilter createFileFilter() {
		return FILE_FILTER;
	}

	@Override
	public ClcTableModel getTableModel(ClcObject o) {
		// Objects must implement Tabular; the cast throws otherwise.
		return ((Tabular) o).getTableModel();
	}

	@Override
	protected MultipleTablesExportParameters createParameters(
			AlgoParameters parameters) {
		return new TsvExportParameters(parameters);
	}

	@Override
	protected void doExport(ClcTableModel tableModel,
			BufferedOutputStream stream) throws IOException {
		// NullActivity.INSTANCE is passed, so this write reports no progress.
		TableModelCSVWriter.write(tableModel, stream, '\t', false,
				NullActivity.INSTANCE);
	}

	@Override
	public String getName() {
		return "Tab delimited text";
	}

	@Override
	public String getDescription() {
		return "Export tables or tabular information as Tab Delimited Text";
	}

	@Override
	public double getVersion() {
		return 1.3;
	}

	@Override
	public String getClassKey() {
		return CLASSKEY;
	}

	@Override
	public ChannelDescription<?> canExport() {
		return new ChannelDescription<>("Tables", "Tables", Tabular.class,
				"input-elements");
	}

}
