package com.zalvevio.api.genomics.base.algo.rnaseq.rna;

/**
 * An information carrier that only holds the information needed about a match.
 */
public interface RnaSeqMatchInfo {
	
	/**
	 * The reference number of the match.
	 * @return the reference number
	 */
	public int getReferenceNumber();

	/**
	 * Gets the reference start position of the match.
	 * @return the reference start position
	 */	
	public int getReferenceStartPosition();
	
	/**
	 * Gets the reference end position of the match.
	 * @return the reference end position
	 */	
	public int getReferenceEndPosition();
	

	/**
	 * Get the match start position.
	 *
     * @return 	the start position
	 * @throws UnsupportedOperationException if this information is not available
	 */
	public int getMatchStartPosition() throws UnsupportedOperationException;

    /**
	 * Get the match end position.
	 *
     * @return 	the end position
	 * @throws UnsupportedOperationException if this information is not available
	 */
	public int getMatchEndPosition() throws UnsupportedOperationException;
	
	/**
	 * Whether the hit is on the reverse strand.
	 *
	 * @return 	true if the hit is on the reverse strand,
	 * false otherwise.
	 */
	public boolean isReversed();
	
	/**
	 * The match represents a spliced match in an RNA Seq experiment.
	 *
	 * @return true if the match is a spliced match.
	 */
	public boolean isSplicedMatch();
	
}
