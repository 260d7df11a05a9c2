/*
 * Holds the finished results of the basic per-read and per-position quality checks, split by read
 * type, and derives the overall totals once at construction. The constructor takes the
 * distributions built by the calculator's getAnalysis and keeps them unchanged. Every distribution
 * getter hands out a new wrapper that drops read types with nothing recorded. The totals are read
 * from the full distributions, so that filtering does not affect them.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.genomics.base.algo.qc.ReadType;

public class BasicAnalysis {

	/**
	 * Number of reads per read length; the read totals below are taken from it.
	 */
	private final DistributionPerReadType seqLengthDistribution;
	/**
	 * Derived from the length distribution; its cumulative count is the base total that the N
	 * count is subtracted from.
	 */
	private final DistributionPerReadType baseCoverageDistribution;
	private final DistributionPerReadType seqWiseGcPercentDistribution;
	private final DistributionPerReadType seqWiseNPercentDistribution;
	
	private final DistributionPerReadType baseWiseAdenineDistribution;
	private final DistributionPerReadType baseWiseThymineDistribution;
	private final DistributionPerReadType baseWiseCytosineDistribution;
	private final DistributionPerReadType baseWiseGuanineDistribution;
	/**
	 * Merge of the cytosine and guanine per-position distributions, not counted separately.
	 */
	private final DistributionPerReadType baseWiseGcDistribution;
	/**
	 * Per-position counts of every symbol that is not one of the four base constants.
	 */
	private final DistributionPerReadType baseWiseNDistribution;
	

	
	/**
	 * One single-slot counter per read type, each slot holding that type's read total from the
	 * length distribution.
	 */
	private final CountersPerReadType totalSeqCount;
	

	private final long totalAdenineCount;
	private final long totalThymineCount;
	private final long totalCytosineCount;
	private final long totalGuanineCount;
	private final long totalGcCount;
	private final long totalNCount;
	/**
	 * Bases not counted as N; see the constructor for how it is derived.
	 */
	private final long totalNonNCount;
	
	

	BasicAnalysis(DistributionPerReadType seqLengthDistribution, DistributionPerReadType baseCoverageDistribution, DistributionPerReadType seqWiseGcPercentDistribution, DistributionPerReadType seqWiseNPercentDistribution, DistributionPerReadType baseWiseAdenineDistribution, DistributionPerReadType baseWiseThymineDistribution, DistributionPerReadType baseWiseCytosineDistribution, DistributionPerReadType baseWiseGuanineDistribution, DistributionPerReadType baseWiseGcDistribution, DistributionPerReadType baseWiseNDistribution) {
		super();
		this.seqLengthDistribution = seqLengthDistribution;
		this.baseCoverageDistribution = baseCoverageDistribution;
		this.seqWiseGcPercentDistribution = seqWiseGcPercentDistribution;
		this.seqWiseNPercentDistribution = seqWiseNPercentDistribution;

		this.baseWiseAdenineDistribution = baseWiseAdenineDistribution;
		this.baseWiseThymineDistribution = baseWiseThymineDistribution;
		this.baseWiseCytosineDistribution = baseWiseCytosineDistribution;
		this.baseWiseGuanineDistribution = baseWiseGuanineDistribution;
		this.baseWiseGcDistribution = baseWiseGcDistribution;
		this.baseWiseNDistribution = baseWiseNDistribution;

		// Each read entered into the length distribution counts once here, so reads left out of
		// that distribution are left out of the totals too.
		this.totalSeqCount = seqLengthDistribution.getCumulativeCounts();
		
		
		this.totalAdenineCount = baseWiseAdenineDistribution.getCumulativeCount();
		this.totalThymineCount = baseWiseThymineDistribution.getCumulativeCount();
		this.totalCytosineCount = baseWiseCytosineDistribution.getCumulativeCount();
		this.totalGuanineCount = baseWiseGuanineDistribution.getCumulativeCount();
		this.totalGcCount = baseWiseGcDistribution.getCumulativeCount();
		
		this.totalNCount = baseWiseNDistribution.getCumulativeCount();
		// Non-N bases are the coverage total minus the N total; for example, a coverage total of
		// 1000 with 30 N positions gives 970.
		this.totalNonNCount = baseCoverageDistribution.getCumulativeCount() - this.totalNCount;
	}

	/**
	 * Each call builds a new wrapper without the read types whose distribution is empty, so an
	 * unpaired-only run returns just the unpaired entry.
	 */
	public DistributionPerReadType getSeqLengthDistributions() {
		return seqLengthDistribution.getNonEmpty();
	}
	
	public DistributionPerReadType getBaseCoverageDistributions() {
		return baseCoverageDistribution.getNonEmpty();
	}

	public DistributionPerReadType getSeqWiseGcPercentDistributions() {
		return seqWiseGcPercentDistribution.getNonEmpty();
	}
	
	public DistributionPerReadType getSeqWiseNPercentDistributions() {
		return seqWiseNPercentDistribution.getNonEmpty();
	}
	
	
	public DistributionPerReadType getBaseWiseAdenineDistributions() {
		return baseWiseAdenineDistribution.getNonEmpty();
	}

	public DistributionPerReadType getBaseWiseThymineDistributions() {
		return baseWiseThymineDistribution.getNonEmpty();
	}

	public DistributionPerReadType getBaseWiseCytosineDistributions() {
		return baseWiseCytosineDistribution.getNonEmpty();
	}

	public DistributionPerReadType getBaseWiseGuanineDistributions() {
		return baseWiseGuanineDistribution.getNonEmpty();
	}

	public DistributionPerReadType getBaseWiseGcDistributions() {
		return baseWiseGcDistribution.getNonEmpty();
	}

	public DistributionPerReadType getBaseWiseNDistributions() {
		return baseWiseNDistribution.getNonEmpty();
	}
	

	/**
	 * Sums the single-slot totals of all read types.
	 */
	public long getTotalSeqCount() {
		return totalSeqCount.getTotal();
	}
	
	/**
	 * Total for one read type, read from its single-slot counter.
	 */
	public long getTotalSeqCount(ReadType readType) {
		return totalSeqCount.getTotal(readType);
	}

	public long getTotalAdenineCount() {
		return totalAdenineCount;
	}

	public long getTotalThymineCount() {
		return totalThymineCount;
	}
	

	public long getTotalCytosineCount() {
		return totalCytosineCount;
	}

	public long getTotalGuanineCount() {
		return totalGuanineCount;
	}

	public long getTotalGcCount() {
		return totalGcCount;
	}
	
	public long getTotalNCount() {
		return totalNCount;
	}
	
	public long getTotalNonNCount() {
		return totalNonNCount;
	}
	

}
