/*
 * Specializes the XLS Excel export by sending both the table-model lookup and the tabular checks
 * to TabularTools.
 */
package com.zalvevio.plugins.exportplugins;

import com.zalvevio.api.clc.util.tabular.TabularTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;

/**
 * Excel (XLS) format export plugin.
 */
public final class ExcelXlsExportPlugin extends com.zalvevio.baseimplementation.exportplugins.ExcelExportPlugin.ExcelXlsExportPlugin
{

	@Override
	protected ClcTableModel getTableModel(ClcObject clcObject) 
	{
		return TabularTools.getTableModel(clcObject);
	}

	@Override
	protected boolean isTabular(ClcObject clcObject) 
	{
		return TabularTools.isTabular(clcObject);
	}

	/**
	 * The class-level check applies the same TabularTools rule as the object-level one, so both
	 * answers stay consistent.
	 */
	@Override
	protected boolean isTabular(Class<?> cls) 
	{
		return TabularTools.isTabular(cls);
	}
}
