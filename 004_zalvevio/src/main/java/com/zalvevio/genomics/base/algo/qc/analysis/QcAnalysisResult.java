/*
 * Immutable holder for the four analyses produced by QcAnalyzer, together with the input sequence
 * lists, the total base count and two length settings. toDataItem() repackages the analyses and
 * counts into an NgsQcAnalysisDataItem, leaving out the sequence lists and maxSequenceLength.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.List;

/**
 * Result of QC analysis.
 */
public class QcAnalysisResult {

	/**
	 * Despite its name, this field holds the analyzed sequence lists, which getSequenceLists()
	 * returns.
	 */
	private final List<SequenceList> processedBases;
	private final int batchSize;
	private final int maxSequenceLength;

	/**
	 * The total number of bases read, which getProcessedBases() returns.
	 */
	private final long processedBases2;

	// analyses
	private final BasicAnalysis basicAnalysis;
	private final QualityAnalysis qualityAnalysis;
	private final KmerAnalysis kmerAnalysis;
	private final DuplSeqAnalysis duplSeqAnalysis;

	/* package */ QcAnalysisResult(
		List<SequenceList> processedBases,
		int maxSequenceLength,
		int batchSize,
		long processedBases2,
		BasicAnalysis basicAnalysis,
		QualityAnalysis qualityAnalysis,
		KmerAnalysis kmerAnalysis,
		DuplSeqAnalysis duplSeqAnalysis) {

		this.processedBases = processedBases;
		this.batchSize = batchSize;
		this.maxSequenceLength = maxSequenceLength;
		this.processedBases2 = processedBases2;

		this.basicAnalysis = basicAnalysis;
		this.qualityAnalysis = qualityAnalysis;
		this.kmerAnalysis = kmerAnalysis;
		this.duplSeqAnalysis = duplSeqAnalysis;
	}

	public long getProcessedBases() {
		return processedBases2;
	}

	public List<SequenceList> getSequenceLists() {
		return processedBases;
	}

	/**
	 * Returns whatever value was passed in the batchSize slot; QcAnalyzer passes its maxReadLength
	 * there.
	 */
	public int getBatchSize() {
		return batchSize;
	}

	public int getMaxSequenceLength() {
		return maxSequenceLength;
	}

	public BasicAnalysis getBasicAnalysis() {
		return basicAnalysis;
	}

	public QualityAnalysis getQualityAnalysis() {
		return qualityAnalysis;
	}

	public KmerAnalysis getKmerAnalysis() {
		return kmerAnalysis;
	}

	public DuplSeqAnalysis getDuplSeqAnalysis() {
		return duplSeqAnalysis;
	}

	/**
	 * The data item receives the same batchSize value and base count as the getters here.
	 */
	public NgsQcAnalysisDataItem toDataItem() {
		return new NgsQcAnalysisDataItem(batchSize, processedBases2, basicAnalysis, qualityAnalysis, kmerAnalysis, duplSeqAnalysis);
	}

}
