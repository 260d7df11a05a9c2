/*
 * Holds the duplicate-sequence results per read type: the sequences seen more than once, and the
 * distribution of how often each sampled sequence occurred. Both getters return copies without
 * empty read types.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

public class DuplSeqAnalysis {
	
	private final ListPerReadType<DuplSeqAnalysisEntry> duplSeqAnalysisEntries;
	private final DistributionPerReadType duplicationCountDistribution;

	DuplSeqAnalysis(ListPerReadType<DuplSeqAnalysisEntry> duplSeqAnalysisEntries, DistributionPerReadType duplicationCountDistribution) {
		super();
		this.duplSeqAnalysisEntries = duplSeqAnalysisEntries;
		this.duplicationCountDistribution = duplicationCountDistribution;
	}

	public ListPerReadType<DuplSeqAnalysisEntry> getDuplSeqAnalysisEntries() {
		return duplSeqAnalysisEntries.getNonEmpty();
	}
	
	public DistributionPerReadType getDuplicationCountDistributions() {
		return duplicationCountDistribution.getNonEmpty();
	}

}
