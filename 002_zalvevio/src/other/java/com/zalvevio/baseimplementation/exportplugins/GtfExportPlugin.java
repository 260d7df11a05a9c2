/*
 * Exports feature tracks, nucleotide sequences, nucleotide sequence lists and assembly cluster
 * sources as GTF by streaming their features into GtfExport.write. doExport wraps the objects in
 * an Iterable. Its iterator maps each object through FeatureWritableMapper and flattens the
 * per-object feature iterators into one sequence of features. Warnings gathered while writing go
 * into the instance list, which is cleared at the start of each export and exposed by getWarnings
 * as a read-only copy.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.formats.FeatureWritable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GtfExportPlugin extends ExportPlugin implements WarningAble {

	private final List<String> warnings = new ArrayList<>();
	
	@Override
	public boolean canExport(Class<?>[] objects) {
		// Null.isEmpty refuses a missing or empty array. Each class must then match one of four
		// accepted types, or the whole set is refused.
		if (Null.isEmpty(objects))
			return false;

		for (Class<?> c : objects) {
			if(!NucleotideSequenceList.class.isAssignableFrom(c) &&
					!FeatureTrack.class.isAssignableFrom(c) &&
					!NucleotideSequence.class.isAssignableFrom(c) &&
					!AssemblySequenceClusterSource.class.isAssignableFrom(c)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public ClcFileFilter createFileFilter() {
		return GtfExport.ExportFormat.GTF.fileFilter;
	}

	@Override
	public boolean doExport(final ClcObject[] objects, BufferedOutputStream outstream, Map<String, Object> arg2,
			Activity activity) throws IOException, PersistenceException, InterruptedException {

		// The list is cleared before writing, so it holds only the warnings GtfExport adds for
		// this export.
		warnings.clear();
		PrintWriter out = new PrintWriter(outstream);
		// Each call to iterator() starts a new pass over the same objects, so the Iterable can be
		// walked more than once.
		boolean exportSucceeded = GtfExport.write(new Iterable<FeatureWritable>() {
			@Override
			public Iterator<FeatureWritable> iterator() {
				return iterateFeatures(objects);
			}
		}, out, warnings, activity);
		// The writer is flushed but not closed, which leaves the caller's stream open. The success
		// flag comes directly from GtfExport.write.
		out.flush();
		return exportSucceeded;
	}
	
	
	/**
	 * An object of a type the mapper does not handle makes FeatureWritableMapper throw
	 * IllegalArgumentException, naming this plugin.
	 */
	private Iterator<FeatureWritable> iterateFeatures(ClcObject[] objects) {
		return Comprehension.flattenIteratorOfIterators(
				IteratorTools.getMappedIterator(
						IteratorTools.getArrayIterator(objects), 
						new FeatureWritableMapper(this)));		
	}
	

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getName() {
		return GtfExport.ExportFormat.GTF.desc;
	}

	@Override
	public String getDescription() {
		return "Export Gene, CDS and mRNA combined in Gene Transfer Format";
	}

	@Override
	public String getClassKey() {
		return "gtf";
	}
	
	@Override
	public List<String> getWarnings() {
		return Collections.unmodifiableList(new ArrayList<>(warnings));
	}
}
