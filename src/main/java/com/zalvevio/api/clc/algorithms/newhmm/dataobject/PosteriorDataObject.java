package com.zalvevio.api.clc.algorithms.newhmm.dataobject;

/**
 * Sequential data that collects posterior probabilities per position.
 */
public interface PosteriorDataObject extends SequentialDataObject {

	/**
	 * The number of symbols a distribution at a position has.
	 */
	public int getSymbolCount();

	/**
	 * Starts collecting posteriors anew, with all of them zero.
	 */
	public void clearPosterior();

	/**
	 * Adds the distribution to the posterior collected at the position.
	 */
	public void addPosterior( int position, double[] distribution );

	public double[] getPosterior( int position );

	/**
	 * An array that maps the symbols of the position for decoding, or null when there is none.
	 */
	public double[] getMapArray( int position );
}
