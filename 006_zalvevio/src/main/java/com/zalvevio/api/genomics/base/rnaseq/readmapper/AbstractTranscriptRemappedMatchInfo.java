/*
 * Remapped match whose reference index comes from the constructor and whose start is the
 * remapping's gene start. Strand still comes from getOriginal, which subclasses supply.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

import com.zalvevio.api.genomics.base.rnaseq.match.MatchRemappingTools;

public abstract class AbstractTranscriptRemappedMatchInfo extends AbstractRemappedMatchInfo {

	protected final int chrIndex;
	protected final MatchRemappingTools.MatchRemapping remapping;

	public AbstractTranscriptRemappedMatchInfo(int chrIndex, MatchRemappingTools.MatchRemapping remapping) {
		this.chrIndex = chrIndex;
		this.remapping = remapping;
	}
	
	@Override
	public int getReferenceNumber() {
		return chrIndex;
	}

	@Override
	public int getReferenceStartPosition() {
		return remapping.getGeneStart();
	}

	@Override
	public boolean isSplicedMatch() {
		int[] gapPositions = remapping.getGapPositions();
		// Null and empty gap arrays both count as unspliced; one or more gaps means spliced.
		return gapPositions != null && gapPositions.length > 0;
	}

}
