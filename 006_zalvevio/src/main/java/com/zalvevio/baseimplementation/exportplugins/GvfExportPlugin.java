/*
 * Registers an export of variant tracks to GVF files. canExport accepts a selection only when
 * every selected class is a VariantTrack. doExport lazily turns each track into variant writables,
 * chains them into one iterator and hands it to GvfWriter, so tracks are read only as the writer
 * pulls variants.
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
import com.zalvevio.baseimplementation.formats.VariantWritable;
import com.zalvevio.baseimplementation.formats.VariantWritables;
import com.zalvevio.baseimplementation.formats.gvf.GvfWriter;
import com.zalvevio.baseimplementation.importplugins.filters.GvfFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class GvfExportPlugin extends ExportPlugin
{
	@Override
	public double getVersion()
	{
		return 1.2;
	}

	/** @see ExportPlugin */
	@Override
	public String getClassKey()
	{
		return "gvf";
	}

	public static final String PLUGIN_GROUP = "progene";

	@Override
	public String getName()
	{
		return "GVF";
	}

	@Override
	public String getDescription()
	{
		return "Export variant tracks in Genome Variation Format";
	}

	/**
	 * @see ExportPlugin
	 */
	@Override
	public boolean canExport(final Class<?>[] objectTypes)
	{
		// When Null.isEmpty reports the type array empty, export is refused.
		if (Null.isEmpty(objectTypes))
		{
			return false;
		}
		// A single non-variant-track type rejects the whole selection.
		for (final Class<?> type : objectTypes)
		{
			if (!VariantTrack.class.isAssignableFrom(type))
			{
				return false;
			}
		}
		return true;
	}

	/** @see ExportPlugin */
	@Override
	public ChannelDescription<VariantTrack> canExport()
	{
		return new ChannelDescription<VariantTrack>("Variants", "Variants", VariantTrack.class, "input-elements");
	}

	/** @see ExportPlugin */
	@Override
	public ExportAlgoParameters getParameters(final AlgoParameters parameters)
	{
		return new ExportAlgoParameters(parameters, true);
	}

	/**
	 * Supplies the GVF file filter used for choosing the output file.
	 */
	protected ClcFileFilter createFileFilter()
	{
		return new GvfFilter();
	}

	/**
	 * @see ExportPlugin
	 */
	@Override
	public boolean doExport(final ClcObject[] objects, final BufferedOutputStream stream, final Map<String, Object> properties, final Activity act) throws IOException, PersistenceException
	{
		// With nothing to export, it returns false before any output is written.
		if (Null.isEmpty(objects))
		{
			return false;
		}
		final Iterator<ClcObject> input = IteratorTools.getArrayIterator(objects);
		// The mapping and flattening are lazy: each track is converted only when the writer
		// reaches it, and the tracks are written in array order.
		final Iterator<VariantWritable> variantWritableIterator = Comprehension.flattenIteratorOfIterators(IteratorTools
				.getMappedIterator(input, new Mapper<ClcObject, Iterator<? extends VariantWritable>>()
				{
					@Override
					public Iterator<? extends VariantWritable> getMappingOf(final ClcObject source)
					{
						if (source instanceof VariantTrack)
						{
							return VariantWritables.createFromVariantTrack((VariantTrack) source);
						}
						else
						{
							// Objects that pass canExport are all variant tracks, so this branch
							// throws only when doExport is handed other objects.
							throw new IllegalStateException("Trying to export object type that is not supported by plugin: "
									+ source.getClass().getCanonicalName());
						}
					}
				}));
		GvfWriter.write(variantWritableIterator, stream);
		return true;
	}

}
