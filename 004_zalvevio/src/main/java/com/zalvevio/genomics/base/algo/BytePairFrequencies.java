/*
 * Keeps one frequency distribution per ordered byte pair, creating it on first request and
 * returning that same distribution on each later request.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleByte;

import java.util.HashMap;
import java.util.Map;

public final class BytePairFrequencies {

	Map<DoubleByte, FrequencyDistribution> frequencies;

	public BytePairFrequencies() {
		frequencies = new HashMap<>();
	}

	FrequencyDistribution getOrCreateDistribution(byte p1, byte p2) {
		DoubleByte key = new DoubleByte(p1, p2);
		FrequencyDistribution distribution = frequencies.get(key);
		if (distribution == null) {
			distribution = new FrequencyDistribution();
			frequencies.put(key, distribution);
		}
		return distribution;
	}
}
