/*
 * Imports a trim adapter list from a spreadsheet or CSV file. It picks the platform's CSV or Excel
 * importer by file extension and lets that importer read the stream. The first result, which must
 * be a tabular object, is converted into a TrimAdapterList that gets the import name and a history
 * entry.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterList;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

public class TrimAdapterListImportPlugin extends ImportPlugin {

	public static final String PLUGIN_GROUP = "genomics";

	private static final double VERSION = 1.0;
	private static final String NAME = "Trim Adapter List import";
	private static final String CLASS_ID = "trim_adapter_list";

	@Override
	public double getVersion() {
		return VERSION;
	}

	@Override
	public String getClassKey() {
		return CLASS_ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Only these three extensions are offered, and anything that is not .csv is sent to the Excel
	 * importer.
	 */
	protected ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[] { "xls", "xlsx", "csv" }, "Trim adapter list (" + ".xls"
				+ "/" + ".xlsx" + "/" + ".csv" + ")");
	}

	@Override
	public ClcObject[] doImport(BufferedInputStream bstream, String name, Map properties,
			Activity activity) throws IOException, ParseException, PersistenceException,
			InterruptedException {
		// The raw file must be passed under the "file" key, because the stream alone does not show
		// which format to use.
		File file = (File) properties.get("file");
		if (file == null) {
			throw new IllegalArgumentException("Import properties should contain the import file");
		}
		// The format is chosen case-insensitively by extension, so "ADAPTERS.CSV" goes to the CSV
		// importer.
		boolean csv = file.getName().toLowerCase().endsWith(".csv");
		ImportPlugin importer;
		if (csv) {
			// This writes into the caller's properties map before delegating, so the CSV importer
			// skips blank rows.
			properties.put("ignore empty rows", Boolean.TRUE);
			importer = getCsvImporter();
		} else {
			importer = getExcelImporter();
		}
		ClcObject[] object = importer.doImport(bstream, name, properties, activity);
		// Only the first returned object is examined, and anything other than a tabular result is
		// rejected.
		if (object != null && object[0] instanceof GeneralClcTabular) {
			GeneralClcTabular tabular = (GeneralClcTabular) object[0];
			// The table's rows are turned into adapter definitions, and column interpretation is
			// left to TrimAdapterTools.
			TrimAdapterList lib = TrimAdapterTools.getInstance().fromTableModel(tabular.getTableModel());

			// Naming and history are grouped in a no-undo block, so the freshly built list carries
			// no undo steps.
			lib.startNoUndoBlock();
			lib.setName(name);
			HistoryEntry history = new HistoryEntry(getName(), getApplicationContext());
			lib.addHistory(history);
			lib.endNoUndoBlock();
			return new ClcObject[] { lib };
		} else {
			// A null result or a non-tabular first object surfaces as a persistence failure, not
			// as an empty import.
			throw new PersistenceException();
		}
	}

	private ImportPlugin getExcelImporter() {
		ApplicationContext context = getApplicationContext();
		// Both helpers look up a format-specific importer from the platform's import plugin
		// manager.
		return context.getImportPluginManager().getPluginFromFormat(context, ImportExportFileFormat.excel);
	}

	private ImportPlugin getCsvImporter() {
		ApplicationContext context = getApplicationContext();
		return context.getImportPluginManager().getPluginFromFormat(context, ImportExportFileFormat.csv);
	}
}
