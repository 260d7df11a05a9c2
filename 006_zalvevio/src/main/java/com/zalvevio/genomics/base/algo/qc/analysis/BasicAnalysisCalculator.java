/*
 * Runs one pass over a buffer of reads and tallies, per read type, read lengths, per-read GC and N
 * percentages, and per-position counts of A, T, C, G and other symbols. call fills the counters
 * and must finish before getAnalysis. getAnalysis turns each counter array into a frequency
 * distribution, derives base coverage from the length distribution, builds a combined C plus G
 * per-position distribution and wraps the lot in a BasicAnalysis. Each instance owns its counters
 * and call only adds to them, so running call twice counts the buffer twice.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.Tools;

import java.util.List;
import java.util.concurrent.Callable;

class BasicAnalysisCalculator implements Callable<Integer> {
	
	private final List<VeryBasicSequence> analysisBuffer;
	
	/**
	 * Index is the read length; lengths above the configured maximum fall outside the array and
	 * are not counted.
	 */
	private final CountersPerReadType seqLengthCounters;
	/**
	 * 101 slots so that every rounded percentage from 0 to 100 has its own index.
	 */
	private final CountersPerReadType seqWiseGcPercentCounters;
	private final CountersPerReadType seqWiseNPercentCounters;
	
	/**
	 * Indexed by 0-based position in the read; positions at or beyond the configured maximum are
	 * dropped by the bound check in increase.
	 */
	private final CountersPerReadType baseWiseAdenineCounters;
	private final CountersPerReadType baseWiseCytosineCounters;
	private final CountersPerReadType baseWiseGuanineCounters;
	private final CountersPerReadType baseWiseThymineCounters;
	private final CountersPerReadType baseWiseAmbigCounters;

	
	BasicAnalysisCalculator(List<VeryBasicSequence> analysisBuffer, int maxConsideredSequenceLengthUnpaired, int maxConsideredSequenceLengthPaired ) {
		this.analysisBuffer = analysisBuffer;
		
		// One extra slot so that a read exactly as long as the maximum still lands at index max.
		this.seqLengthCounters = new CountersPerReadType(maxConsideredSequenceLengthUnpaired + 1, maxConsideredSequenceLengthPaired + 1);
		this.seqWiseGcPercentCounters = new CountersPerReadType(101, 101);
		this.seqWiseNPercentCounters = new CountersPerReadType(101, 101);
		
		this.baseWiseAdenineCounters = new CountersPerReadType(maxConsideredSequenceLengthUnpaired, maxConsideredSequenceLengthPaired);
		this.baseWiseCytosineCounters = new CountersPerReadType(maxConsideredSequenceLengthUnpaired, maxConsideredSequenceLengthPaired);
		this.baseWiseGuanineCounters = new CountersPerReadType(maxConsideredSequenceLengthUnpaired, maxConsideredSequenceLengthPaired);
		this.baseWiseThymineCounters = new CountersPerReadType(maxConsideredSequenceLengthUnpaired, maxConsideredSequenceLengthPaired);
		this.baseWiseAmbigCounters = new CountersPerReadType(maxConsideredSequenceLengthUnpaired, maxConsideredSequenceLengthPaired);
	}
	
	@Override
	public Integer call() {
		
		for (VeryBasicSequence sequence : this.analysisBuffer) {
			
			int seqLen = sequence.length;
			this.seqLengthCounters.increase(seqLen, sequence.type);
			
			// An empty read counts in length bin 0 only; skipping it here avoids dividing by zero
			// in the percentages below.
			if (seqLen == 0) {
				continue;
			}
			
			byte[] seqSymbols = sequence.symbols;
			int cumGcCount = 0;
			int cumNCount = 0;
			
			// The loop covers the whole read, even past the per-position counter size, so long
			// reads still contribute every base to the GC and N percentages.
			for (int i = 0; i < seqLen; i++) {
				
				byte base = seqSymbols[i];
				
				if (base == Tools.DNA_BASE_A) {
					this.baseWiseAdenineCounters.increase(i, sequence.type);
				}
				else if (base == Tools.DNA_BASE_T) {
					this.baseWiseThymineCounters.increase(i, sequence.type);
				}
				else if (base == Tools.DNA_BASE_C) {
					this.baseWiseCytosineCounters.increase(i, sequence.type);
					cumGcCount++;
				}
				else if (base == Tools.DNA_BASE_G) {
					this.baseWiseGuanineCounters.increase(i, sequence.type);
					cumGcCount++;
				}
				else {
					this.baseWiseAmbigCounters.increase(i, sequence.type);
					cumNCount++;
				}
				
			}
			
			// Rounds to the nearest whole percent: read ACGN has 2 of 4 bases as GC, giving 50,
			// and a 3-base read gives 33 with one GC base or 67 with two.
			int cumGcContent = (int) Math.round(100.0 * cumGcCount / seqLen);
			this.seqWiseGcPercentCounters.increase(cumGcContent, sequence.type);
			
			int cumNContent = (int) Math.round(100.0 * cumNCount / seqLen);
			this.seqWiseNPercentCounters.increase(cumNContent, sequence.type);
			
			
		}

		// The return value carries nothing; results are read through getAnalysis.
		return null;
	}
	
	BasicAnalysis getAnalysis() {

		DistributionPerReadType seqLengthDistribution = this.seqLengthCounters.getFrequencyDistribution();
		
		//Determine base coverage by subtracting reversed cumulative distributions from global count
		DistributionPerReadType baseCoverageDistribution = DistributionPerReadType.getBaseCoverageDistribution(seqLengthDistribution);
		
		DistributionPerReadType seqWiseGcPercentDistribution = this.seqWiseGcPercentCounters.getFrequencyDistribution();
		DistributionPerReadType seqWiseNPercentDistribution = this.seqWiseNPercentCounters.getFrequencyDistribution();
		
		
		DistributionPerReadType baseWiseAdenineDistribution = this.baseWiseAdenineCounters.getFrequencyDistribution();
		DistributionPerReadType baseWiseThymineDistribution = this.baseWiseThymineCounters.getFrequencyDistribution();
		DistributionPerReadType baseWiseCytosineDistribution = this.baseWiseCytosineCounters.getFrequencyDistribution();
		DistributionPerReadType baseWiseGuanineDistribution = this.baseWiseGuanineCounters.getFrequencyDistribution();
		// Merges the C and G distributions read type by read type instead of keeping a separate GC
		// counter.
		DistributionPerReadType baseWiseGcDistribution = new DistributionPerReadType(baseWiseCytosineDistribution, baseWiseGuanineDistribution);
		DistributionPerReadType baseWiseNDistribution = this.baseWiseAmbigCounters.getFrequencyDistribution();
		
		return new BasicAnalysis(
				seqLengthDistribution,
				baseCoverageDistribution,
				seqWiseGcPercentDistribution,
				seqWiseNPercentDistribution,
				baseWiseAdenineDistribution,
				baseWiseThymineDistribution,
				baseWiseCytosineDistribution,
				baseWiseGuanineDistribution,
				baseWiseGcDistribution,
				baseWiseNDistribution
		);
	}

}
