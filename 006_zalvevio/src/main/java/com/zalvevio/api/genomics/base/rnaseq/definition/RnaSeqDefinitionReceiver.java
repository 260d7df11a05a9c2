/*
 * Extends the RNA-seq output handler with callbacks that receive the genome set and iterables of
 * gene, transcript and spike-in definitions; endDefinitions does nothing by default.
 */
package com.zalvevio.api.genomics.base.rnaseq.definition;

import com.zalvevio.api.genomics.base.rnaseq.RnaSeqOutputHandler;

public interface RnaSeqDefinitionReceiver extends RnaSeqOutputHandler {
	public void genomesDefinition(GenomesDefinition genomes);
	public void geneDefinitions(Iterable<? extends GeneDefinition> geneDefs);
	public void transcriptDefinitions(Iterable<? extends TranscriptDefinition> transcriptDefs);
	public void spikeInDefinitions(Iterable<? extends SpikeInDefinition> spikeInDefs);
	public default void endDefinitions() {}
}
