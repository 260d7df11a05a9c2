/*
 * Excel 2010 counterpart of the annotation exporter, built on the base .xlsx exporter. It accepts
 * only BasicSequenceAccessible objects, checked both by class and by instance, and turns each into
 * a feature table model built with the application context. Its class key is final, so subclasses
 * cannot change it.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.clc.datatypes.tabular.feature.SequenceAccessibleFeatureTableModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;

public class ExcelXlsxAnnotationExportPlugin extends ExcelExportPlugin.ExcelXlsxExportPlugin {

	@Override
	protected ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[] { "xlsx" }, "Annotation Excel 2010 (.xlsx)");
	}

	@Override
	public final String getClassKey() {
		return "annotation_excel_exporter_2010";
	}

	@Override
	public String getName() {
		return "Annotation Excel 2010";
	}

	@Override
	public String getDescription() {
		return "Export annotations on sequences in Excel format";
	}

	@Override
	protected boolean canExportClass(Class<?> class1) {
		return BasicSequenceAccessible.class.isAssignableFrom(class1);
	}

	@Override
	protected boolean canExportObject(ClcObject clcObject) {
		return clcObject instanceof BasicSequenceAccessible;
	}

	@Override
	public ChannelDescription<BasicSequenceAccessible> canExport() {
		return new ChannelDescription<BasicSequenceAccessible>("Basic Sequences",
				"Basic Sequences", BasicSequenceAccessible.class, "input-elements");
	}

	@Override
	protected ClcTableModel createTableModel(ClcObject clcsource) {
		return new SequenceAccessibleFeatureTableModel(getApplicationContext(), (BasicSequenceAccessible) clcsource);
	}

}
