/*
 * Writes each tabular object as CSV into one output stream, one after another, and passes this
 * plugin to every BaseCSVWriter it creates. Progress and stop checks happen between tables, and
 * the stream is closed when the last table is done.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.exportplugins.BaseCSVWriter;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExportPlugin;
import com.zalvevio.api.clc.exportplugins.CsvFileFilter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A plugin that exports Clc-objects to a CSV-file
 */
public class CsvExportPlugin extends ColumnSelectableExportPlugin {

	public static final String TABLE_CSV_KEY = "table_csv";

	@Override
	public boolean canExport(Class<?>[] exportedClasses) {
		// Accepts only a non-empty array in which every class is Tabular or a subtype.
		if (Null.isEmpty(exportedClasses))
			return false;
		for (Class<?> class1 : exportedClasses) {
			if(!Tabular.class.isAssignableFrom(class1))
				return false;
		}
		return true;
	}

	protected ClcFileFilter createFileFilter() {
		return new CsvFileFilter();
	}

	@Override
	public boolean doExport(ClcObject[] tables, BufferedOutputStream out, Map<String, Object> writingOptions, Activity  monitor) throws IOException, PersistenceException, InterruptedException {
		int n = 0;
		for (ClcObject table : tables) {
			// Progress is the share of tables finished before this one: with four tables it
			// reports 0, 0.25, 0.5 and 0.75, and checkStop may end the export before the next
			// table starts.
			monitor.setProgress(new Integer(n).doubleValue()/new Integer(tables.length).doubleValue());
			monitor.checkStop();
			final BaseCSVWriter csvWriter = new BaseCSVWriter(this);
			csvWriter.writeCsv(table, out);
			n++;
		}
		// The stream is closed here after the last table, so callers cannot write to it
		// afterwards.
		out.close();
		return true;
	}

	public String getName() {
		return "Table CSV";
	}

	public String getDescription() {
		return "Export tables in CSV format";
	}

	public double getVersion() {
		return 1.1;
	}

	public String getClassKey() {
		return TABLE_CSV_KEY;
	}


}
