package com.zalvevio.genomics.base.algo.mappingreport;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleByte;

import java.util.HashMap;
import java.util.Map;

/**
 * Coverage frequency distributions keyed by pairs of main and match symbols.
 */
public final class AlignmentCoverageDistributions {
	
	/**
	 * Maps (main symbol, match symbol) pairs onto their coverage distributions.
	 */
	Map<DoubleByte, FrequencyDistribution> distributions = new HashMap<>();
	
	/**
	 * Gets the coverage distribution for the given symbol pair, creating and storing an empty one if none exists yet.
	 * <p>
	 * @param mainSymbol
	 * @param matchSymbol
	 * @return the distribution registered for the symbol pair.
	 */
	FrequencyDistribution getCoverageDistribution(final byte mainSymbol, final byte matchSymbol) {
		// A new key object is built on every call, so finding an existing entry relies on
		// DoubleByte comparing equal by its two bytes rather than by identity.
		DoubleByte key = new DoubleByte(mainSymbol, matchSymbol);
		FrequencyDistribution distribution = distributions.get(key);
		// The first request for a pair stores an empty distribution, so later calls for that pair
		// get the same instance and their counts add up in it.
		if (distribution == null) {
			distribution = new FrequencyDistribution();
			distributions.put(key, distribution);
		}
		return distribution;
	}

}
