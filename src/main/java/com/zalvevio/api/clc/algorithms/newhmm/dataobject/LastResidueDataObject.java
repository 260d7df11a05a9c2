package com.zalvevio.api.clc.algorithms.newhmm.dataobject;

/**
 * Sequential data that gives the distribution of the residue before each position.
 */
public interface LastResidueDataObject extends SequentialDataObject {

	public double[] getLastResidueDistribution( int position );
}
