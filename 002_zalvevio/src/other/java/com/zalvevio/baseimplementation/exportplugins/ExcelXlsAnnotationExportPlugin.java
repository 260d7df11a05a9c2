/*
 * Excel 97-2007 export of the annotations on sequences. It reuses the base .xls exporter and
 * overrides only its file filter, names and the hooks that decide which classes and objects
 * qualify and how one becomes a table. Each accepted object is turned into a feature table model
 * built with the application context.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.clc.datatypes.tabular.feature.SequenceAccessibleFeatureTableModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;

public class ExcelXlsAnnotationExportPlugin extends ExcelExportPlugin.ExcelXlsExportPlugin {

	@Override
	protected ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[] { "xls" }, "Annotation Excel 97-2007 (.xls)");
	}

	@Override
	public String getClassKey() {
		return /*INFOKEY: Class Key*/"annotation_excel_1997_2007";
	}

	@Override
	public String getName() {
		return "Annotation Excel 97-2007";
	}

	@Override
	public String getDescription() {
		return "Export annotations on sequences in Excel format";
	}

	@Override
	protected boolean canExportClass(final Class<?> class1) {
		return BasicSequenceAccessible.class.isAssignableFrom(class1);
	}

	@Override
	protected boolean canExportObject(ClcObject clcObject) {
		return clcObject instanceof BasicSequenceAccessible;
	}

	@Override
	public ChannelDescription<ClcObject> canExport() {
		return new ChannelDescription<ClcObject>("Basic Sequences or Reports",
				"Basic Sequences or Reports", ClcObject.class, "input-elements");
	}

	/**
	 * The cast requires a BasicSequenceAccessible, the same check canExportObject makes. Any other
	 * object throws ClassCastException here.
	 */
	@Override
	protected ClcTableModel createTableModel(ClcObject clcSource) {
		return new SequenceAccessibleFeatureTableModel(getApplicationContext(), (BasicSequenceAccessible) clcSource);
	}

}
