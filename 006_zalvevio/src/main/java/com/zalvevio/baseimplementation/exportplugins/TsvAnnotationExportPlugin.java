/*
 * Adapts the tab-delimited table export to sequence annotations. It keeps TsvExportPlugin's
 * tab-separated write step and swaps in its own accepted types, file filter, key and table model.
 * getTableModel builds a SequenceAccessibleFeatureTableModel over each exported object, so rows
 * come from that model rather than from a Tabular object.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.clc.datatypes.tabular.feature.SequenceAccessibleFeatureTableModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;

public class TsvAnnotationExportPlugin extends TsvExportPlugin {
	@Override
	public boolean canExport(Class<?>[] objectTypes) {
		// Every class must be BasicSequenceAccessible. An empty array passes, since the loop never
		// runs.
		for (Class<?> objectType : objectTypes) {
			if (!(BasicSequenceAccessible.class.isAssignableFrom(objectType))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public ChannelDescription<?> canExport() {
		return ChannelDescription.create("Basic Sequences",
				BasicSequenceAccessible.class, "input-tsv-annotation");
	}

	@Override
	protected ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[] { "txt" },
				"Annotation Tab Delimited (.txt)");
	}

	@Override
	public final String getClassKey() {
		return "annotation_tsv";
	}

	@Override
	public String getName() {
		return "Annotation tab delimited text";
	}

	@Override
	public String getDescription() {
		return "Export annotations on sequences in tab delimited format";

	}

	public SequenceAccessibleFeatureTableModel getTableModel(ClcObject o) {
		// The cast assumes canExport has already admitted the object.
		return new SequenceAccessibleFeatureTableModel(getApplicationContext(),
				(BasicSequenceAccessible) o);
	}
}
