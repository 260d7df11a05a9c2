/*
 * Holds the match list iterator parameters in fields set once by the constructor and returned
 * unchanged by the getters; no setter is declared, so a built instance keeps its values for its
 * whole life.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PairedMode;

/**
 * Parameters for match list iterator.
 *
 */
public class MatchIteratorSettings implements MatchListIteratorParameters {
	private boolean skipDuplicates, skipRepeats;
	private int skipRepeatRegionMinimumLength;
	private PairedMode pairedMode;
	private int pairedDistance;
	private double errorRate;
	private boolean optimizeWritesEnabled;
	
	/**
	 * Arguments come in the order the fields are declared, and none is checked, so a negative
	 * distance or error rate is kept as given.
	 */
	public MatchIteratorSettings(boolean skipDuplicates,
			boolean skipRepeats, int skipRepeatRegionMinimumLength,
			PairedMode pairedMode, int pairedDistance, double errorRate,
			boolean optimizeWritesEnabled) {
		super();
		this.skipDuplicates = skipDuplicates;
		this.skipRepeats = skipRepeats;
		this.skipRepeatRegionMinimumLength = skipRepeatRegionMinimumLength;
		this.pairedMode = pairedMode;
		this.pairedDistance = pairedDistance;
		this.errorRate = errorRate;
		this.optimizeWritesEnabled = optimizeWritesEnabled;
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
	public int getPairedDistance() {
		return pairedDistance;
	}

	public double getErrorRate() {
		return errorRate;
	}

	/**
	 * The interface query optimizeWrites maps onto the optimizeWritesEnabled flag given to the
	 * constructor.
	 */
	@Override
	public boolean optimizeWrites() {
		return optimizeWritesEnabled;
	}
}
