/*
 * Adapts ReferencesRnaSeq to the GenomesDefinition interface by forwarding the main, spike-in and
 * original genome getters to it. The computer gives this adapter to definition receivers and
 * spike-in offset providers.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.rnaseq.definition.GenomesDefinition;
import com.zalvevio.genomics.base.algo.rnaseq.rna.ReferencesRnaSeq;

class ReferencesRnaSeqAsGenomesDefinition implements GenomesDefinition {
	private final ReferencesRnaSeq references;

	public ReferencesRnaSeqAsGenomesDefinition(ReferencesRnaSeq references) {
		this.references = references;
	}

	@Override
	public Genome getGenome() {
		return references.getGenome();
	}

	@Override
	public Genome getSpikeInGenome() {
		return references.getSpikeInGenome();
	}

	@Override
	public Genome getOriginalGenome() {
		return references.getOriginalGenome();
	}
}
