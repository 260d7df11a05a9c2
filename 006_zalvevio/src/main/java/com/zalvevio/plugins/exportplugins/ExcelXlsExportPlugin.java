/*
 * Excel export variant that decides tabularity through TabularTools. In a local environment it
 * also gets table models from TabularTools; otherwise it falls back to the superclass lookup.
 */
package com.zalvevio.plugins.exportplugins;

import com.zalvevio.api.clc.util.tabular.TabularTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.baseimplementation.exportplugins.ExcelExportPlugin;

public final class ExcelXlsExportPlugin extends ExcelExportPlugin.ExcelXlsExportPlugin {

	@Override
	public ClcTableModel getTableModel(ClcObject o, final boolean localEnvironment) {
		if (localEnvironment) {
			return getTableModel(o);
		}
		return super.getTableModel(o);
	}

	@Override
	public ClcTableModel getTableModel(final ClcObject obj) {
		// Unlike the CSV plugin, this returns the TabularTools result with no null check.
		return TabularTools.getTableModel(obj);
	}

	@Override
	protected boolean isTabular(final ClcObject obj) {
		return TabularTools.isTabular(obj);
	}

	@Override
	protected boolean isTabular(final Class<?> klass) {
		return TabularTools.isTabular(klass);
	}
}
