package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import java.util.Random;

public class RandomReadCountDistributor implements ReadCountDistributor
{
	private final Random r;
	private final long seed;
	public RandomReadCountDistributor(Random r) {
		this.r = r;
		// The seed is drawn once. Each call reseeds with seed ^ id.hashCode(), so every match
		// index of one id sees the same draws and the weights sum to readCount. For example, 7
		// reads over 3 matches gives 3, 2, 2 in some order.
		this.seed = r.nextLong();
	}

	@Override
	public int getWeight(String id, int readCount, int multiMatchCount, int multiMatchIndex) {
		if (multiMatchCount == 1) {
			return readCount;
		}
		// trivial with no randomness, just distribute evenly
		if (readCount % multiMatchCount == 0) {
			return readCount / multiMatchCount;
		}

		// else initialize a random number generator seeded from the id

		boolean shouldHaveExtra = isIChosenAsOneOfKOfN(id, readCount % multiMatchCount, multiMatchCount, multiMatchIndex);
		return readCount / multiMatchCount + (shouldHaveExtra ? 1 : 0);
	}

	// draws k distinct indices out of n one by one and tells whether index i is among them
	private boolean isIChosenAsOneOfKOfN(String id, int k, int n, int i) {
		r.setSeed(seed ^ id.hashCode());
		int chosenBelowI = 0;
		for (int j = 0; j < k; j++) {
			// Picks among the n - j indices not yet chosen; i - chosenBelowI is i's rank among
			// those that remain.
			int chosen = r.nextInt(n - j);
			if (chosen == i - chosenBelowI) {
				return true;
			}
			if (chosen < (i - chosenBelowI)) {
				chosenBelowI += 1;
			}
		}
		return false;
	}
}
