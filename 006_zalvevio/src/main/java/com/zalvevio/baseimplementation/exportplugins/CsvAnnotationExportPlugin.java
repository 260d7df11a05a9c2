/*
 * Exports the annotations on basic sequences as CSV. It reuses its parent's table-based CSV
 * writing but supplies a feature table built from each sequence and the application context.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.clc.datatypes.tabular.feature.SequenceAccessibleFeatureTableModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;

public class CsvAnnotationExportPlugin extends CsvExportPlugin
{
	// See parent class documentation
	public boolean canExport(final Class<?>[] objectTypes)
	{
		// Every type must be BasicSequenceAccessible or a subtype, so an empty array returns true
		// and a null array throws NullPointerException.
		for (Class<?> objectType : objectTypes)
		{
			if (!BasicSequenceAccessible.class.isAssignableFrom(objectType))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public ChannelDescription<?> canExport()
	{
		return ChannelDescription.create("Basic Sequences", BasicSequenceAccessible.class, "input-csv-annotation");
	}

	// See parent class documentation
	protected ClcFileFilter createFileFilter()
	{
		return new ClcFileFilter(new String[]{"csv"}, "Annotation Comma separated values (.csv)");
	}

	// See parent class documentation
	public final String getClassKey()
	{
		return "annotation_csv";
	}

	// See parent class documentation
	public String getName()
	{
		return "Annotation CSV";
	}

	// See parent class documentation
	public String getDescription()
	{
		return "Export annotations on sequences in CSV format";
	}

	@Override
	public SequenceAccessibleFeatureTableModel getTableModel(ClcObject o) {
		// The cast depends on canExport having accepted only BasicSequenceAccessible types.
		return new SequenceAccessibleFeatureTableModel(getApplicationContext(), (BasicSequenceAccessible)o);
	}
}
