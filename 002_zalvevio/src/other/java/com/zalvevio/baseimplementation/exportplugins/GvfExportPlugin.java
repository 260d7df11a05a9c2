/*
 * Exports variant tracks as Genome Variation Format text. canExport accepts only VariantTrack
 * classes. doExport turns each track into GVF records with GvfRecords.fromVariantTrack, joins the
 * per-track record iterators into a single iterator, and passes it to Gff3Format.write, which
 * produces the output.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.baseimplementation.formats.Gff3Format;
import com.zalvevio.baseimplementation.formats.GvfRecords;
import com.zalvevio.baseimplementation.formats.VariantSource;
import com.zalvevio.baseimplementation.importplugins.GvfFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class GvfExportPlugin extends ExportPlugin {

	public static final String PLUGIN_GROUP = "progene";

	@Override
	public double getVersion() {
		return 1.1;
	}

	@Override
	public String getClassKey() {
		return "gvf";
	}

	@Override
	public String getName() {
		return "GVF";
	}

	@Override
	public String getDescription() {
		return "Export variant tracks in Genome Variation Format";
	}

	@Override
	public boolean canExport(Class<?>[] objects) {
		// A null or empty array is refused, and a single class that is not a VariantTrack refuses
		// the whole selection.
		if (Null.isEmpty(objects))
			return false;
		else
			for (Class<?> clazz : objects)
				if (!VariantTrack.class.isAssignableFrom(clazz))
					return false;
		return true;
	}

	@Override
	public ChannelDescription<VariantTrack> canExport() {
		return new ChannelDescription<>("Variants", "Variants", VariantTrack.class, "input-elements");
	}

	@Override
	public ExportAlgoParameters getParameters(AlgoParameters parent) {
		return new ExportAlgoParameters(parent, true);
	}

	@Override
	protected ClcFileFilter createFileFilter() {
		return new GvfFileFilter();
	}

	@Override
	public boolean doExport(ClcObject[] objects, BufferedOutputStream outstream, Map<String, Object> arg, Activity activity) throws IOException, PersistenceException {
		// For a null or empty array nothing is written and false is returned.
		if (Null.isEmpty(objects))
			return false;

		// The array iterator, the mapping and the flattening are chained, so each track's records
		// are obtained from GvfRecords as the combined iterator is read.
		Iterator<VariantSource> iter =
			Comprehension.flattenIteratorOfIterators(
				IteratorTools.getMappedIterator(
					IteratorTools.getArrayIterator(objects),
					new Mapper<ClcObject, Iterator<? extends VariantSource>>() {
						@Override
						public Iterator<? extends VariantSource> getMappingOf(ClcObject object) {
							// Any object other than a VariantTrack raises IllegalStateException
							// naming its class, and that exception ends the export.
							if (object instanceof VariantTrack)
								return GvfRecords.fromVariantTrack((VariantTrack) object);
							else
								throw new IllegalStateException("Trying to export object type that is not supported by plugin: "+object.getClass().getCanonicalName());
						}
				}));

		// This method does not close outstream itself, unlike the GFF and GenBank plugins.
		Gff3Format.write(iter, outstream);

		// Reports success whenever writing finishes without an exception.
		return true;
	}
}
