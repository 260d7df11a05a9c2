/*
 * Runs as one of the batch tasks, adding every sequence in the shared buffer to per-position
 * counters and to a counter of per-sequence average quality, both split by read type. Counts build
 * up across batches, and getAnalysis turns them into distributions once all batches are done.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Counts per-position and per-sequence quality scores of the sequences in the shared analysis buffer.
 */
class QualityAnalysisCalculator implements Callable<Integer> {

	private final List<VeryBasicSequence> analysisBuffer;
	private final CountersPerReadType seqQualityCounters;
	private final CountersPerReadType[] baseQualityCounters;

	QualityAnalysisCalculator(List<VeryBasicSequence> analysisBuffer, int maxConsideredSequenceLength) {
		this.analysisBuffer = analysisBuffer;
		this.seqQualityCounters = new CountersPerReadType(65, 65);
		// One counter set per position, up to the maximum considered length; sequences are
		// truncated to that length, so index i always stays in range.
		this.baseQualityCounters = new CountersPerReadType[maxConsideredSequenceLength];
		for (int i = 0; i < maxConsideredSequenceLength; i++) {
			this.baseQualityCounters[i] =
					new CountersPerReadType(65, 65);
		}
	}

	@Override public Integer call() {
		for (VeryBasicSequence sequence: analysisBuffer) {
			int seqLen = sequence.length;
			// Zero-length sequences and those without qualities add nothing to either counter.
			if (seqLen == 0) continue; // No sequence letters, we should ignore it
			byte[] qualScores = sequence.qualities;
			if (qualScores == null) continue; // No base call qualitites available
			long cumQualScore = 0;
			for (int i = 0; i < seqLen; i++) {
				baseQualityCounters[i].increase(qualScores[i], sequence.type);
				cumQualScore += qualScores[i];
			}
			// The average is rounded to the nearest integer; for example scores 30 and 31 average
			// 30.5 and are counted as 31.
			int avgQualScore = (int) Math.round((double) cumQualScore / seqLen);
			seqQualityCounters.increase(avgQualScore, sequence.type);
		}
		// The return value is never read; the caller only waits for completion.
		return null;
	}

	QualityAnalysis getAnalysis() {
		DistributionPerReadType seqQualityDistribution = seqQualityCounters.getFrequencyDistribution();
		List<DistributionPerReadType> baseQualityDistributions = new ArrayList<>();
		DistributionPerReadType qualityCoverageDistribution = new DistributionPerReadType();
		for (int i = 0; i < baseQualityCounters.length; i++) {
			DistributionPerReadType distribution = baseQualityCounters[i].getFrequencyDistribution();
			baseQualityDistributions.add(distribution);
			// The coverage distribution is fed every position's distribution together with its
			// index i.
			qualityCoverageDistribution.addCumulativeCounts(i, distribution);
		}
		return new QualityAnalysis(seqQualityDistribution, baseQualityDistributions, qualityCoverageDistribution);
	}

}
