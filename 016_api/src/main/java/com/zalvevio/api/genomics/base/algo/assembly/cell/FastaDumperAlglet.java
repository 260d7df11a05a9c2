/*
 * Consumes SymbolSource sequences and emits FastaFileDescription objects, the type
 * ReadMapperAlglet takes as its reference input.
 */
package com.zalvevio.api.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.Alglet;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

public interface FastaDumperAlglet extends Alglet {

	InputChannel<SymbolSource> getSequencesInputChannel();
	
	OutputChannel<FastaFileDescription> getFastaOutputChannel();
}
