/*
 * Maps each assembly cluster to its main sequence, so FastaExportPlugin.getClusterSequences can
 * turn a cluster source's clusters into a series of sequences for FASTA output.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

/**
 * This mapper maps from clusters to their main sequence.
 */
class MainSequenceMapper implements Mapper<AssemblySequenceCluster, BasicSequence> {
	final FastaExportPlugin plugin;

	MainSequenceMapper(FastaExportPlugin plugin) {
		this.plugin = plugin;
	}

	public BasicSequence getMappingOf(AssemblySequenceCluster object) {
		return object.getMainSequence();
	}
}
