package com.zalvevio.api.clc.algorithms.variation;

/**
 * Provides values for the upstream and downstream flanking bases to use for a gene.
 * Use {@link #NO_FLANKING} as a constant when calling a method which requires {@link GeneFlankingSettings}, but
 * no gene flanking is used. 
 * 
 *  Note that the gene flanking values are set as integer number of base positions to use in bases for each gene when annotating
 * variants to a gene.  An object of this class can be considered be immutable.
 */
public class GeneFlankingSettings {

	/**
	 * Set only in the constructor and never negative.
	 */
	private final int upstreamFlankingBases;
	private final int downstreamFlankingBases;

	/**
	 * Constructs the object with the desired upstream and downstream flanking values, in integer bases, to each gene
	 * during gene annotation.
	 * @param upstreamFlankingBases the number of flanking bases to use upstream of each gene when genes are annotated.
	 * This value cannot be set to negative values.
	 * @param downstreamFlankingBases the number of flanking bases to use downstream of each gene when annotating to genes.
	 * This value cannot be set to negative values.
	 */
	public GeneFlankingSettings(int upstreamFlankingBases, int downstreamFlankingBases) {
		// Zero is allowed; only negative values are rejected.
		if (upstreamFlankingBases < 0) {
			throw new IllegalArgumentException("Upstream flanking bases cannot be negative: " + upstreamFlankingBases);
		}
		
		if (downstreamFlankingBases < 0) {
			throw new IllegalArgumentException("Downstream flanking bases cannot be negative: " +
								downstreamFlankingBases);
		}
		
		this.upstreamFlankingBases = upstreamFlankingBases;
		this.downstreamFlankingBases = downstreamFlankingBases;
	}
	
	/** Gets the number of upstream flanking bases. */
	public int getUpstreamFlankingBases() {
		return upstreamFlankingBases;
	}
	
	/** Gets the number of downstream flanking bases. */
	public int getDownstreamFlankingBases() {
		return downstreamFlankingBases;
	}
	
	/**
	 * Checks whether any gene flanking is set, i.e. if any value does not equal zero.
	 * @return true if any gene flanking is set and false if both upstream and downstream flanking values equal zero.
	 */
	public boolean isAnyGeneFlanking() {
		// NO_FLANKING gives false here.
		return upstreamFlankingBases != 0 || downstreamFlankingBases != 0;
	}

	/**
	 * Constant indicating no flanking when gene annotation is done. Use this throughout in API calls when gene flanking
	 * is not wanted.
	 */
	public static final GeneFlankingSettings NO_FLANKING = new GeneFlankingSettings(0, 0);
}
