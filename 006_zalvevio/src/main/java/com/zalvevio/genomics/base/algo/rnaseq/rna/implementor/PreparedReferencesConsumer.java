/*
 * Callback interface that receives prepared reference data per chromosome as gene and transcript
 * statistics, plus an end signal. It also provides a shared no-op implementation.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.GeneStat;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.TranscriptStat;

public interface PreparedReferencesConsumer {

	    public abstract void onGenes(Chromosome chr, Iterable<? extends GeneStat> genes);

	    public abstract void onTranscripts(Chromosome chr, Iterable<? extends TranscriptStat> transcripts);

	    /**
	     * Marks the end of the prepared reference callbacks.
	     */
	    public abstract void endPreparedReferences();
	    
	    public static final PreparedReferencesConsumer NULL_INSTANCE = new NullPreparedReferencesConsumer();

	    /**
	     * Ignores every callback; NULL_INSTANCE is the shared object for callers that need no
	     * reference data.
	     */
	    public static class NullPreparedReferencesConsumer implements PreparedReferencesConsumer {
			public void onGenes(Chromosome chr, Iterable<? extends GeneStat> genes) {}
			public void onTranscripts(Chromosome chr,	Iterable<? extends TranscriptStat> transcripts) {}
			public void endPreparedReferences() {}
	    }
}
