/*
 * Turns one exported object into an iterator of writable features for the GTF export. The factory
 * in FeatureWritables is chosen by the object's runtime type. GtfExportPlugin maps each input
 * object through this class and flattens the results into one stream. The plugin reference is kept
 * only so its name can appear in the error for a type that cannot be exported.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.formats.FeatureWritable;
import com.zalvevio.api.clc.formats.FeatureWritables;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;

import java.util.Iterator;

class FeatureWritableMapper implements Mapper<ClcObject, Iterator<? extends FeatureWritable>> {
	final GtfExportPlugin plugin;

	FeatureWritableMapper(GtfExportPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * The types are tested in a fixed order and the first match returns, so an object that is both
	 * a FeatureTrack and another listed type is read as a track. A null argument fails every
	 * instanceof test and then throws NullPointerException at getClass.
	 */
	@Override
	public Iterator<? extends FeatureWritable> getMappingOf(ClcObject typelessObject) {
		try {
			if (typelessObject instanceof FeatureTrack)
				return FeatureWritables.createFromFeatureTrack((FeatureTrack) typelessObject);
		} catch (IllegalArgumentException e) {
			throw e;
		}

		try {
			if (typelessObject instanceof SequenceList)
				return FeatureWritables.createFromSequenceList((SequenceList) typelessObject);
		} catch (IllegalArgumentException e) {
			throw e;
		}

		try {
			if (typelessObject instanceof BasicSequence)
				return FeatureWritables.createFromSequence((BasicSequence) typelessObject);
		} catch (IllegalArgumentException e) {
			throw e;
		}

		try {
			if (typelessObject instanceof AssemblySequenceClusterSource)
				return FeatureWritables.createFromSequenceClusterSource((AssemblySequenceClusterSource) typelessObject);
		} catch (IllegalArgumentException e) {
			throw e;
		}

		// Any type outside the four tested ones ends here with an IllegalArgumentException that
		// names the plugin and the object's class.
		throw new IllegalArgumentException(plugin.getName()+", can't export this type "+typelessObject.getClass().getCanonicalName());
	}

}
