/*
 * Exports the annotations of one or more sequences as CSV, reusing the table CSV exporter as its
 * base. For each sequence it builds a feature table model and hands it to a BaseCSVWriter whose
 * table lookup is overridden to return that model. It then writes the CSV and cleans up the model.
 * All sequences go one after another into the same stream, which is closed at the end.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.tabular.feature.SequenceAccessibleFeatureTableModel;
import com.zalvevio.api.clc.exportplugins.BaseCSVWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Exporter for annotation as CSV.
 */
public class CsvAnnotationExportPlugin extends CsvExportPlugin {

	@Override
	public boolean canExport(Class<?>[] exportedClasses) {
		// An empty array yields true because the loop never runs, unlike the parent, which returns
		// false when Null.isEmpty reports the array empty; a null array throws
		// NullPointerException.
		for (Class<?> clc : exportedClasses) {
			if (!BasicSequenceAccessible.class.isAssignableFrom(clc)) {
				return false;
			}
		}
		return true;
	}


	@Override
	public ChannelDescription<?> canExport() {
		return ChannelDescription.create("Basic Sequences", BasicSequenceAccessible.class, "input-csv-annotation");
	}


	@Override
	protected ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[]{"csv"}, "Annotation Comma separated values (.csv)");
	}


	public final String getClassKey(){
		return "annotation_csv";
	}


	public String getName() {
		return "Annotation CSV";
	}


	public String getDescription() {
		return "Export annotations on sequences in CSV format";
	}


	@Override
	public boolean doExport(ClcObject[] sequences, BufferedOutputStream out, Map<String, Object> writingOptions, Activity monitor) throws IOException, PersistenceException {
		for (ClcObject clco : sequences) {
			BasicSequenceAccessible seq = (BasicSequenceAccessible) clco;
			final SequenceAccessibleFeatureTableModel tm = new SequenceAccessibleFeatureTableModel(getApplicationContext(), seq);
			final BaseCSVWriter csvWriter = new BaseCSVWriter(this){
				@Override
				protected ClcTableModel getClcTableModel(ClcObject table) throws PersistenceException {
					return tm;
				}
			};
			csvWriter.writeCsv(clco, out);
			tm.cleanup();
		}
		out.close();
		return true;
	}
}
