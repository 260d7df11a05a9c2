/*
 * Adapts two byte arrays to the Matcher interface so the general pairwise aligners can score them
 * with a fixed match and mismatch value. getDefaultAligner passes the banded aligner's match,
 * mismatch and gap constants to a CheapEndAffineGapAligner wrapped in a GlobalAligner. Both
 * sequences must be set before lengths or scores are read, since the arrays start as null.
 */
package com.zalvevio.genomics.base.immune.clonotype.alignment;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.base.algo.alignment.pairwise.GlobalAligner;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;
import com.zalvevio.base.algo.alignment.pairwise.nice.CheapEndAffineGapAligner;

/**
 * Matcher to calculate score for main sequence against match sequence.
 */
class SimpleMatcher implements Matcher {
	private static final SequenceClusterFactory SEQ_CLUSTER_FACTORY = FactoryManager.getInstance().getSequenceClusterFactory();
	private final int matchScore, mismatchScore;
	protected byte[] symbols1 = null;
	protected byte[] symbols2 = null;
	
	static GlobalAligner getDefaultAligner() {
		SimpleMatcher matcher = new SimpleMatcher(BandedPairwiseAlignment.MATCH_SCORE, BandedPairwiseAlignment.MISMATCH_SCORE);
		CheapEndAffineGapAligner lowLevelAligner = new CheapEndAffineGapAligner(matcher, BandedPairwiseAlignment.GAP_SCORE, BandedPairwiseAlignment.MISMATCH_SCORE, 0, true);
		GlobalAligner aligner = new GlobalAligner(lowLevelAligner);
		return aligner;
	}
	
	/**
	 * Creates a new Matcher that can be used to calculate the score for main
	 * string against match string.
	 * 
	 * @param matchScore Match score (positive).
	 * @param mismatchScore Mismatch score (negative).
	 */
	public SimpleMatcher(int matchScore, int mismatchScore) {
		this.matchScore = matchScore;
		this.mismatchScore = mismatchScore;
	}

	private void validate(Object obj) {
		// Only byte arrays are accepted; any other object raises IllegalArgumentException before
		// the field is assigned.
		if (obj instanceof byte[] == false) {
			throw new IllegalArgumentException("Expected an int array, got " + obj.getClass().getName());
		}
	}

	@Override
	public void setSequenceOne(Object sequence) {
		validate(sequence);
		symbols1 = (byte[])sequence;
	}
	
	@Override
	public void setSequenceTwo(Object sequence) {
		validate(sequence);
		symbols2 = (byte[])sequence;
	}
	
	@Override
	public int getLengthOne() {
		return symbols1.length;
	}
	
	@Override
	public int getLengthTwo() {
		return symbols2.length;
	}

	@Override
	public int getScore(int x, int y) {
		// x indexes sequence one and y sequence two, both zero-based; with the default scores
		// equal bytes give 1 and different bytes -1.
		return (symbols1[x] == symbols2[y] ? matchScore : mismatchScore);
	}
	
	@Override
	public BasicLocalAlignment getAlignment(int[] startPositions, boolean[][] residues) {
		// Index 0 of startPositions and residues belongs to sequence one and becomes the main
		// side; index 1 becomes the match side.
		BasicLocalAlignment bla = SEQ_CLUSTER_FACTORY.createBasicLocalAlignment(startPositions[0], residues[0], startPositions[1], residues[1]);
		return bla;
	}
}
