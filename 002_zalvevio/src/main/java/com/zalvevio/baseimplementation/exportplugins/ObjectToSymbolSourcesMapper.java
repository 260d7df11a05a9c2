/*
 * Turns one exported object into an iterator of symbol sources for FastaExportPlugin, which maps
 * its input array through this mapper and flattens the results into the single stream of records
 * it writes.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;

import java.util.Iterator;

/**
 * This class maps from 'recognised' objects to a set of symbol sources. These
 * symbol sources will be the things exported by the FastaExportPlugin.
 */
class ObjectToSymbolSourcesMapper implements Mapper<ClcObject, Iterator<? extends SymbolSource>> {
	final FastaExportPlugin plugin;
	ObjectToSymbolSourcesMapper(FastaExportPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * The tests run in order, so the first matching type wins. A sequence list yields its
	 * sequences, a single sequence yields a one-element iterator, and the plugin expands cluster
	 * sources and symbol tracks. Any other object gives an empty iterator, so it adds nothing to
	 * the output instead of failing.
	 */
	public Iterator<? extends SymbolSource> getMappingOf(ClcObject object) {
		if (object instanceof SequenceList) {
			return ((SequenceList) object).asIoListofBasicSequences().iterator();
		} else if (object instanceof BasicSequence) {
			return IteratorTools.getSingletonIterator((BasicSequence) object);
		} else if (object instanceof AssemblySequenceClusterSource) {
			return plugin.getClusterSequences((AssemblySequenceClusterSource) object);
		} else if (object instanceof SymbolTrack) {
			return plugin.getTrackSymbols((SymbolTrack) object);
		} else {
			return IteratorTools.getEmptyIterator();
		}
	}
}
