/*
 * Writes GTF records for nucleotide sequences, sequence lists, feature tracks and assembly cluster
 * sources. doExport wraps the output in a PrintWriter and hands GtfTools.writeGTF a stream of
 * FeatureWritable items. Each input object is mapped to an iterator of its features, and these
 * iterators are chained in input order. Problems reported by GtfTools go into the shared errors
 * list, which each export clears first and getWarnings exposes afterwards, so warnings describe
 * only the latest export.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.formats.FeatureWritable;
import com.zalvevio.api.clc.formats.FeatureWritables;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plugin for exporting GTF files.
 */
public class GtfExportPlugin extends ExportPlugin implements WarningAble {

	/**
	 * Holds the list of errors
	 */
	private final List<String> errors = new ArrayList<String>();

	/**
	 * Accepts a batch only when every type is one of the four supported kinds. A single
	 * unsupported type, such as a protein list, rejects the whole batch, and an array that
	 * Null.isEmpty reports as empty is rejected up front.
	 */
	@Override
	public boolean canExport(Class<?>[] objectTypes) {
		if (Null.isEmpty(objectTypes)) {
			return false;
		}
		for (Class<?> clazz : objectTypes) {
			if (!NucleotideSequenceList.class.isAssignableFrom(clazz) &&
				!FeatureTrack.class.isAssignableFrom(clazz) &&
					!NucleotideSequence.class.isAssignableFrom(clazz) &&
					!AssemblySequenceClusterSource.class.isAssignableFrom(clazz)) {
				// Can't export this kind of data
				return false;
			}
		}
		// If we get here, then all the objects can be exported
		return true;
	}

	public ClcFileFilter createFileFilter() {
		// Returns the file filter held by the GTF format description in GtfTools.
		return GtfTools.FormatDescription.GTF.fileFilter;
	}

	@Override
	public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> properties,
			Activity activity)
			throws IOException, PersistenceException, InterruptedException {
		// Clearing first keeps warnings from an earlier export out of this export's results.
		errors.clear();
		final PrintWriter pw = new PrintWriter(stream);
		// Each call to iterator() builds a fresh iterator over objects, so writeGTF may traverse
		// the features more than once and always starts again from the first object.
		final Iterable<FeatureWritable> provider = new Iterable<FeatureWritable>() {
			@Override
			public Iterator<FeatureWritable> iterator() {
				return getInputIterator(objects);
			}
		};

		// The writer's return value becomes the export result, and any messages it adds to errors
		// are later returned by getWarnings.
		boolean result = GtfTools.writeGTF(provider, pw, errors, activity);
		// PrintWriter buffers characters itself, so flushing pushes them into stream; the stream
		// is left open for the caller.
		pw.flush();

		return result;
	}

	/**
	 * Helper method for {@link #doExport(com.zalvevio.api.free.datatypes.ClcObject[], java.io.BufferedOutputStream,
	 * java.util.Map, com.zalvevio.api.base.process.Activity)}, that deals with extracting all {@link com.zalvevio.api.clc.formats.FeatureWritable}s from the
	 * <code>objects</code>
	 *
	 * @param objects The objects to extract data from
	 * @return An iterator over all {@link com.zalvevio.api.clc.formats.FeatureWritable}. If no data could be extracted from any of the <code>objects</code>, then
	 * an empty iterator is returned
	 */
	private Iterator<FeatureWritable> getInputIterator(ClcObject[] objects) {
		// Objects are visited in array order, and each one's features are finished before the next
		// object's begin.
		final Iterator<ClcObject> input = IteratorTools.getArrayIterator(objects);
		final Iterator<FeatureWritable> featureIterator = Comprehension.flattenIteratorOfIterators (
				IteratorTools.getMappedIterator(input, new Mapper<ClcObject,Iterator<? extends FeatureWritable>>() {
			@Override
			public Iterator<? extends FeatureWritable> getMappingOf(ClcObject source) {
				// The checks run in this order, so an object that is both a FeatureTrack and a
				// SequenceList is treated as a track. Any type outside these four raises
				// IllegalArgumentException naming the plugin and the class.
				if (source instanceof FeatureTrack) {
					return FeatureWritables.createFromFeatureTrack((FeatureTrack) source);
				}
				else if (source instanceof SequenceList) {
					return FeatureWritables.createFromSequenceList((SequenceList) source);
				}
				else if (source instanceof BasicSequence) {
					return FeatureWritables.createFromSequence((BasicSequence) source);
				}
				else if (source instanceof AssemblySequenceClusterSource) {
					return FeatureWritables.createFromSequenceClusterSource((AssemblySequenceClusterSource) source);
				}
				else
					throw new IllegalArgumentException(getName()+", can't export this type "+source.getClass().getCanonicalName());
			}
		}));

		return featureIterator;
	}

	public double getVersion() {
		return 1.0;
	}

	public String getName() {
		// The display name comes from the same GTF format description as the file filter.
		return GtfTools.FormatDescription.GTF.desc;
	}

	public String getDescription() {
		return "Export Gene, CDS and mRNA combined in Gene Transfer Format";
	}

	public String getClassKey() {
		return "gtf";
	}

	public List<String> getWarnings() {
		// Returns a copy wrapped as unmodifiable, so callers cannot change errors, and a later
		// export's clear does not alter a list already handed out.
		return Collections.unmodifiableList(new ArrayList<String>(errors));
	}
}
