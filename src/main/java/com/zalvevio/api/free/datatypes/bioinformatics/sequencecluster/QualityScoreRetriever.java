package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * Gets the quality score of a residue of a sequence.
 */
public interface QualityScoreRetriever {

	/**
	 * The quality score of the residue at the position of the sequence.
	 */
	public byte getQualityScoreByte(BasicSequence sequence, int position);
}
