package com.zalvevio.api.clc.algorithms.newhmm.dataobject;

/**
 * This abstract class helps implement data objects that can
 *  receive posteriors and return them again be store. It will make it
 *  easier to apply algorithms based on posterior probabilities (like
 *  posterior decoding, and posterior training) to data object that for
 *  other reasons than the posterior probability algorithm can store
 *  posterior probabilities.
 */
public abstract class AbstractPosteriorDataObject implements PosteriorDataObject, LastResidueDataObject {

	/**
	 * Stays null until clearPosterior is called. Until then addPosterior ignores its input and
	 * getDistribution falls back to a flat distribution.
	 */
	private double[][] posterior;

	public AbstractPosteriorDataObject() {
		this.posterior = null;
	}

	public void clearPosterior() {
		// Allocates one zeroed row per position with one entry per symbol. Accumulated sums from
		// earlier passes are discarded.
		posterior = new double[getLength()][getSymbolCount()];
	}

	public void addPosterior( int position, double[] distribution ) {
		if ( posterior != null ) {
			for ( int i = 0 ; i < distribution.length ; i++ ) {
				posterior[ position ][ i ] += distribution[ i ];
			}
		}
	}

	public double[] getMapArray( int position ) {
		return null;
	}

	public double[] getPosterior( int position ) {
		return posterior[ position ];
	}

	/**
	 * Position 0 has no preceding residue, so it gets the flat distribution. Every other position
	 * gets the distribution of the position before it.
	 */
	public double[] getLastResidueDistribution( int position ) {
		if ( position == 0 ) {
			return getFlatDistribution();
		}
		return getDistribution( position - 1 );
	}

	protected double[] getDistribution( int position ) {
		if ( posterior == null ) {
			return getFlatDistribution();
		}
		double[] post = getPosterior( position );
		if ( post == null ) {
			return getFlatDistribution();
		}
		double sum = 0.0;
		// A row whose sum is within 1e-5 of one is returned unchanged. Otherwise the stored row is
		// divided in place, so later getPosterior calls see the normalized values.
		for ( int i = 0 ; i < post.length ; i++ ) {
			sum += post[ i ];
		}
		if ( Math.abs( sum - 1.0 ) < .00001 ) {
			return post;
		} else {
			if ( Math.abs( sum - 1.0 ) >= .00001 ) {
				for ( int i = 0 ; i < post.length ; i++ ) {
					post[ i ] /= sum;
				}
				return post;
			}
		}
		return getFlatDistribution();
	}

	protected double[] getFlatDistribution() {
		final int symbolCount = getSymbolCount();
		double[] dist = new double[ symbolCount ];
		for ( int i = 0 ; i < dist.length ; i++ ) {
			// For example, 4 symbols give 0.25 at each entry.
			dist[ i ] = 1.0 / symbolCount;
		}
		return dist;
	}

}
