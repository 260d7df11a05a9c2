/*
 * Minimal plugin behind ColumnSelectableExportPlugin.EMPTY, which BaseCSVWriter uses when it is
 * given no plugin. It exports nothing itself, has no filter, name or key, and only turns a Tabular
 * input into its table model.
 */
package com.zalvevio.api.clc.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

class EmptyColumnSelectableExportPlugin extends ColumnSelectableExportPlugin {
	EmptyColumnSelectableExportPlugin() {
	}

	public double getVersion() {
		return 0.0D;
	}

	public String getClassKey() {
		return null;
	}

	public String getName() {
		return null;
	}

	public ClcTableModel getTableModel(ClcObject o) {
		// Any input that is not Tabular fails this cast with a ClassCastException.
		return ((Tabular)o).getTableModel();
	}

	public boolean canExport(Class<?>[] objectTypes) {
		return false;
	}

	protected ClcFileFilter createFileFilter() {
		return null;
	}

	public boolean doExport(ClcObject[] inputObjects, BufferedOutputStream outputStream, Map<String, Object> exportProperties, Activity activity) throws IOException, PersistenceException, InterruptedException {
		return false;
	}
}
