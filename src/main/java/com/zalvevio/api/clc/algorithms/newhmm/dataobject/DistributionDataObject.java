package com.zalvevio.api.clc.algorithms.newhmm.dataobject;

/**
 * Sequential data that gives a distribution over the symbols at each position.
 */
public interface DistributionDataObject extends SequentialDataObject {

	/**
	 * The distribution over the symbols at the position; its entries sum to 1.
	 */
	public double[] getDistribution( int position );
}
