/*
 * Compares two samples, each given as a value-to-count map, with a rank-sum test and returns a
 * normal-approximation z-score.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.util.MapOfCounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.util.FastMath;

public final class MannWhitneyTest {
	/**
	 * Mann-Whitney U statistic of the first sample, as a z-score, using mid-ranks for tied values.
	 */
	public static final double zScore(MapOfCounts<Integer> counts1, MapOfCounts<Integer> counts2) {
		Set<Integer> values1 = counts1.asMap().keySet();
		Set<Integer> values2 = counts2.asMap().keySet();
		Set<Integer> allKeys = new HashSet();
		allKeys.addAll(values1);
		allKeys.addAll(values2);
		List<Integer> sortedKeys = new ArrayList(allKeys);
		Collections.sort(sortedKeys);
		int smallerBeforeCount = 0;
		int largerBeforeCount = 0;
		double sumRank = 0.0D;

		// Walks the distinct values in ascending order. Tied values share the mid-rank before + (c
		// + 1) / 2, where c is their total count in both samples; before 3 and c 2 gives 4.5.
		for (Integer key : sortedKeys) {
			long beforeCount = (long)(smallerBeforeCount + largerBeforeCount);
			int smallerCount = counts1.get(key);
			int largerCount = counts2.get(key);
			double rank = (double)beforeCount + (smallerCount + largerCount + 1) / 2.0D;
			smallerBeforeCount += smallerCount;
			largerBeforeCount += largerCount;
			sumRank += rank * (double)smallerCount;
		}

		// After the loop the two counters hold the sample sizes n1 and n2, and subtracting n1(n1 +
		// 1) / 2 turns the rank sum into U. Example: first sample {1, 3} and second {2} give rank
		// sum 4, U = 1 and mean 1, so z = 0.
		double u = sumRank - (double)smallerBeforeCount * (1.0D + (double)smallerBeforeCount) / 2.0D;
		long estimand = (long)smallerBeforeCount * (long)largerBeforeCount;
		// If either sample is empty, the product and stdev are zero and the result is NaN.
		double stdev = FastMath.sqrt(estimand * (long)(smallerBeforeCount + largerBeforeCount + 1) / 12.0D);
		return (u - (double)estimand / 2.0D) / stdev;
	}
}
