package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * This class maps symbol source objects to a trimmed version of themselves. If
 * the symbol source is a basic sequence, it returns a trimmed version, and it
 * returns the symbol source unchanged otherwise.
 */
class TrimmedSequenceMapper implements Mapper<SymbolSource, SymbolSource> {
	final FastaExportPlugin plugin;

	TrimmedSequenceMapper(FastaExportPlugin plugin) {
		this.plugin = plugin;
	}

	public SymbolSource getMappingOf(SymbolSource object) {
		// Returns null when trimming leaves nothing, and trimSymbolSources filters those out.
		// Sources that are not basic sequences, such as track chromosomes, pass through untrimmed.
		return (object instanceof BasicSequence) ? plugin.trimSequence((BasicSequence) object) : object;
	}
}
