package com.zalvevio.api.genomics.base.rnaseq.summary;

/**
 * Summary of expression of a spike-in.
 */
public interface SpikeInSummary {

	/**
	 * Index in the list of spike-in controls.
	 * 
	 * @see SpikeInDefinition#getSpikeInIndex()
	 * @return the same index as {@link SpikeInDefinition#getSpikeInIndex()}.
	 */
	int getSpikeInIndex();

	/**
	 * @return transcripts per million
	 */
	double getTpm();

	/**
	 * @return reads per kilobase per million.
	 */
	double getRpkm();
}
