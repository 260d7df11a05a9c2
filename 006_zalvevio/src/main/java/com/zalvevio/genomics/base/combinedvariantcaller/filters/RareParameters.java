/*
 * Immutable holder of iteration settings: skip, paired-mode and write options are exposed through
 * getters, with optimizeWrites as the MatchListIteratorParameters override, while minCount and
 * minFrequency are the thresholds RareCountFilterFactory reads in its constructor.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PairedMode;

public class RareParameters implements MatchListIteratorParameters {

	private boolean skipDuplicates;
	private boolean skipRepeats;
	private int skipRepeatRegionMinimumLength;
	private PairedMode pairedMode;
	private int minCount;
	private double minFrequency;
	private boolean optimizeWrites;
	
	public RareParameters(boolean skipDuplicates, boolean skipRepeats,
			int skipRepeatRegionMinimumLength, PairedMode pairedMode,
			int minCount, double minFrequency, boolean optimizeWrites) {
		this.skipDuplicates = skipDuplicates;
		this.skipRepeats = skipRepeats;
		this.skipRepeatRegionMinimumLength = skipRepeatRegionMinimumLength;
		this.pairedMode = pairedMode;
		// minFrequency is a fraction of coverage; RareCountFilterFactory lowers it by 1e-9 before
		// use.
		this.minCount = minCount;
		this.minFrequency = minFrequency;
		this.optimizeWrites = optimizeWrites;
	}
	
	
	public boolean getSkipDuplicates() {
		return skipDuplicates;
	}

	public int getSkipRepeatRegionMinimumLength() {
		return skipRepeatRegionMinimumLength;
	}

	public boolean getSkipRepeats() {
		return skipRepeats;
	}

	public PairedMode getPairedMode() {
		return pairedMode;
	}
	
	public int getMinCount() {
		return minCount;
	}
	
	public double getMinFrequency() {
		return minFrequency;
	}

	@Override
	public boolean optimizeWrites() {
		return optimizeWrites;
	}

}
