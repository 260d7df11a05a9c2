/*
 * Extends the RNA-Seq output handler with three callbacks, each receiving the expression summaries
 * for genes, transcripts or spike-ins as one iterable.
 */
package com.zalvevio.api.genomics.base.rnaseq.summary;

import com.zalvevio.api.genomics.base.rnaseq.RnaSeqOutputHandler;

public interface RnaSeqSummaryReceiver extends RnaSeqOutputHandler {
	void geneSummaries(Iterable<? extends GeneSummary> genes);

	void transcriptSummaries(Iterable<? extends TranscriptSummary> transcripts);
	
	void spikeInSummaries(Iterable<? extends SpikeInSummary> spikeIns);
}
