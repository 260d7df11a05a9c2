/*
 * Specializes the XLSX Excel export by sending both the table-model lookup and the tabular checks
 * to TabularTools.
 */
package com.zalvevio.plugins.exportplugins;

import com.zalvevio.api.clc.util.tabular.TabularTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;

/**
 * Excel (XLSX) format export plugin.
 */
public final class ExcelXlsxExportPlugin extends
		com.zalvevio.baseimplementation.exportplugins.ExcelExportPlugin.ExcelXlsxExportPlugin {

	@Override
	protected ClcTableModel getTableModel(ClcObject clcobject) {
		return TabularTools.getTableModel(clcobject);
	}

	@Override
	protected boolean isTabular(ClcObject clcobject) {
		return TabularTools.isTabular(clcobject);
	}

	/**
	 * The class-level check applies the same TabularTools rule as the object-level one, so both
	 * answers stay consistent.
	 */
	@Override
	protected boolean isTabular(Class<?> c) {
		return TabularTools.isTabular(c);
	}

}
