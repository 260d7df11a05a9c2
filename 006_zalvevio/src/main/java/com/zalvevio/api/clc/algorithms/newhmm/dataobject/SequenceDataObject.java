package com.zalvevio.api.clc.algorithms.newhmm.dataobject;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/**
 * This implementation of DistributionDataObject uses a sequence to store the
 *  distributions. Each position maps to a symbol in the alphabet of the sequence,
 *  and the symbol at that position in the alphabet is 1 and the rest are 0.
 */
public class SequenceDataObject extends AbstractPosteriorDataObject implements DistributionDataObject {

	private Sequence sequence;

	public SequenceDataObject( Sequence sequence ) {
		this.sequence = sequence;
	}

	public Sequence getSequence() {
		return sequence;
	}

	public int getLength() {
		return sequence.getLength();
	}

	public int getSymbolCount() {
		return sequence.getAlphabet().size();
	}

	public double[] getMapArray( int position ) {
		return null;
	}

	/**
	 * This overrides the posterior-based version with the sequence's own residue.
	 * getLastResidueDistribution therefore reflects the residue actually present, not accumulated
	 * posteriors.
	 */
	public double[] getDistribution( int position ) {
		byte symbol = sequence.getResidueIndexAt( position );
		return AlphabetTools.getDistribution( sequence.getAlphabet(), symbol );
	}

}
