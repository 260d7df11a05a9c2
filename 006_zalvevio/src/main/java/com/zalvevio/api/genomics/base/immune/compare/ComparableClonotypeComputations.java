package com.zalvevio.api.genomics.base.immune.compare;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.genomics.base.immune.DiversityIndex;
import com.zalvevio.api.genomics.base.immune.PointWithCI;
import com.zalvevio.api.genomics.base.immune.Rarefaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Generic helper functions for comparable clonotypes.
 */
public class ComparableClonotypeComputations {

	/** A pseudocount greater than 0 used to avoid zeros. */
	private static final double PSEUDO_COUNT = 1e-6;

	/**
	 * Computes statistics for the total read counts in a collection of clonotypes sources.
	 */
	public static SummaryStatistics computeTotalReadCountsStatistics(
			Collection<? extends ComparableClonotypesSource> clonotypesSources) {
		// Each source's total covers all chains. A null total makes computeStatistics throw.
		Long[] totalReadCounts = clonotypesSources.stream()
				.map(
						clonotypesSource -> clonotypesSource.getTotalCount())
				.toArray(Long[]::new);
		return computeStatistics(totalReadCounts);
	}

	/**
	 * Computes statistics for the read counts of a chain in a collection of clonotypes sources.
	 */
	public static SummaryStatistics computeReadCountsStatistics(
			Collection<? extends ComparableClonotypesSource> clonotypesSources, ComparableChain chain) {
		Long[] readCounts = clonotypesSources.stream()
				.map(
						clonotypesSource -> clonotypesSource.getCount(chain))
				.toArray(Long[]::new);
		return computeStatistics(readCounts);
	}

	/**
	 * Computes statistics from the given array of numbers.
	 */
	public static SummaryStatistics computeStatistics(Number[] values) {
		// Any null entry throws IllegalArgumentException. An empty array gives NaN for every
		// statistic.
		return new SummaryStatisticsImpl(values);
	}

	/**
	 * Computes a diversity index for the given chain in the given clonotypes source.
	 */
	public static double computeDiversityIndex(ComparableClonotypesSource clonotypesSource, ComparableChain chain,
			DiversityIndex diversityIndex) {
		Collection<Long> readCounts = getCounts(clonotypesSource, chain);
		return diversityIndex.computeFromSample(readCounts);
	}

	/**
	 * Computes rarefaction values for each clonotypes source interpolated to the lowest
	 * read count of the given chain among the sources.
	 */
	public static Map<ComparableClonotypesSource, Double> computeDiversityIndicesInterpolatedToLowestDiversity(
			Collection<? extends ComparableClonotypesSource> clonotypesSources, ComparableChain chain) {
		// With no sources this stays at Long.MAX_VALUE, but the second loop then runs zero times
		// and the result is empty.
		long minReadCount = Long.MAX_VALUE;
		for (ComparableClonotypesSource clonotypesSource : clonotypesSources) {
			long readCount = clonotypesSource.getCount(chain);
			if (readCount < minReadCount) {
				minReadCount = readCount;
			}
		}
		Map<ComparableClonotypesSource, Double> result = new HashMap<>();
		for (ComparableClonotypesSource clonotypesSource : clonotypesSources) {
			List<Integer> readCounts = getCountsAsIntegers(clonotypesSource, chain);
			List<PointWithCI> rarefaction = Rarefaction.rarefaction(readCounts,
					List.of(Integer.valueOf((int) minReadCount)));
			// Every source is evaluated at the same depth, so the single Y values can be compared
			// across sources.
			double interpolationValue = rarefaction.get(0).getY();
			result.put(clonotypesSource, interpolationValue);
		}
		return result;
	}

	/**
	 * Rarefaction curves for each of the given clonotypes sources and for the given
	 * chain.
	 *
	 * @return a map from each clonotypes source to rarefaction points
	 */
	public static Map<ComparableClonotypesSource, Collection<PointWithCI>> computeRarefactions(
			Collection<? extends ComparableClonotypesSource> clonotypesSources, ComparableChain chain) {
		// Starts at 0, so with no sources or only zero counts every evaluation point is 0.
		long maxCount = 0;
		for (ComparableClonotypesSource clonotypesSource : clonotypesSources) {
			long count = clonotypesSource.getCount(chain);
			if (count > maxCount) {
				maxCount = count;
			}
		}
		// One shared grid for all sources, so the curves line up on the same x values.
		List<Integer> ms = createEvaluationPoints(maxCount);
		Map<ComparableClonotypesSource, Collection<PointWithCI>> result = new HashMap<>();
		for (ComparableClonotypesSource clonotypesSource : clonotypesSources) {
			List<Integer> counts = getCountsAsIntegers(clonotypesSource, chain);
			Collection<PointWithCI> rarefaction = Rarefaction.rarefaction(counts, ms);
			result.put(clonotypesSource, rarefaction);
		}
		return result;
	}

	/**
	 * Computes the x values used to evaluate rarefaction curves.
	 */
	private static List<Integer> createEvaluationPoints(long maxCount) {
		// Gives 41 points from 0 to twice maxCount, multiplying before the integer division to
		// keep precision. For example, maxCount 1000 gives 0, 50, 100, ..., 2000.
		return IntStream.rangeClosed(0, 40)
				.map(i -> (int) (2 * i * maxCount / 40))
				.boxed()
				.collect(Collectors.toList());
	}

	/**
	 * Computes points for a scatter plot for the given chain for the two clonotypes
	 * sources. Specifically it uses the frequencies if possible otherwise the count. It
	 * also adds a pseudo count to each value.
	 *
	 * @return a sorted collection of points.
	 */
	public static Collection<DoubleDouble> computeScatterPlotPoints(ComparableClonotypesSource left,
			ComparableClonotypesSource right, ComparableChain chain) {
		Collection<ComparableClonotypeKey> leftKeys = getKeysForChain(left, chain);
		Collection<ComparableClonotypeKey> rightKeys = getKeysForChain(right, chain);
		// Both key collections are copied into sets, so retainAll leaves the originals untouched
		// and duplicate keys collapse.
		Set<ComparableClonotypeKey> intersection = new HashSet<>(leftKeys);
		Set<ComparableClonotypeKey> rightKeysAsSet = new HashSet<>(rightKeys);
		// Only clonotypes present in both sources for this chain become points.
		intersection.retainAll(rightKeysAsSet);
		double leftTotalReadCount = left.getCount(chain);
		double rightTotalReadCount = right.getCount(chain);
		// Frequencies are used only when both sides have them. Otherwise both axes use count
		// fractions, so the axes stay on the same scale.
		boolean allClonotypesHaveFreqs = left.hasFrequencies() && right.hasFrequencies();
		if (allClonotypesHaveFreqs) {
			return getSortedPointsFromFrequencies(left, right, intersection);
		}
		return getSortedPointsFromCounts(left, right, intersection, leftTotalReadCount, rightTotalReadCount);
	}

	private static List<DoubleDouble> getSortedPointsFromFrequencies(ComparableClonotypesSource left,
			ComparableClonotypesSource right, Set<ComparableClonotypeKey> intersection) {
		List<DoubleDouble> points = new ArrayList<>();
		for (ComparableClonotypeKey key : intersection) {
			// For example, 2.5% becomes 0.025 + 1e-6 = 0.025001. The pseudocount keeps every value
			// strictly positive.
			double x = left.getClonotype(key).getFrequency() / 100.0 + PSEUDO_COUNT;
			double y = right.getClonotype(key).getFrequency() / 100.0 + PSEUDO_COUNT;
			points.add(new DoubleDouble(x, y));
		}
		// Points are ordered by the natural ordering of DoubleDouble, as the method contract
		// promises.
		Collections.sort(points);
		return points;
	}

	private static List<DoubleDouble> getSortedPointsFromCounts(ComparableClonotypesSource left,
			ComparableClonotypesSource right, Set<ComparableClonotypeKey> intersection, double leftTotalReadCount,
			double rightTotalReadCount) {
		List<DoubleDouble> points = new ArrayList<>();
		for (ComparableClonotypeKey key : intersection) {
			// The total is a double, so this is floating-point division. For example, 50 of 1000
			// reads gives 0.05 + 1e-6 = 0.050001.
			double x = left.getClonotype(key).getCount() / leftTotalReadCount + PSEUDO_COUNT;
			double y = right.getClonotype(key).getCount() / rightTotalReadCount + PSEUDO_COUNT;
			points.add(new DoubleDouble(x, y));
		}
		Collections.sort(points);
		return points;
	}

	private static Collection<ComparableClonotypeKey> getKeysForChain(ComparableClonotypesSource source,
			ComparableChain chain) {
		// The list may repeat keys. The caller's set removes the duplicates.
		return source.getClonotypes().stream()
				.filter(c -> chain.equals(c.getChain()))
				.map(ComparableClonotype::getKey)
				.collect(Collectors.toList());
	}

	/**
	 * Get clonotype read counts for the given chain.
	 */
	private static List<Long> getCounts(ComparableClonotypesSource clonotypesSource, ComparableChain chain) {
		// Widened to long so that sums over many clonotypes do not overflow int.
		Collection<? extends ComparableClonotype> clonotypes = clonotypesSource.getClonotypes();
		return clonotypes.stream()
				.filter(clonotype -> chain.equals(clonotype.getChain()))
				.map(clonotype -> (long) clonotype.getCount())
				.collect(Collectors.toList());
	}

	/**
	 * Get clonotype read counts for the given chain as integers.
	 */
	private static List<Integer> getCountsAsIntegers(ComparableClonotypesSource clonotypesSource, ComparableChain chain) {
		// Converting back to int loses nothing, because each value came from an int getCount.
		List<Long> readCounts = getCounts(clonotypesSource, chain);
		return readCounts.stream()
				.map(l -> l.intValue())
				.collect(Collectors.toList());
	}

	/**
	 * Wraps Commons Math DescriptiveStatistics, which keeps all values in memory.
	 */
	private static class SummaryStatisticsImpl implements SummaryStatistics {

		private final DescriptiveStatistics statistics;

		public SummaryStatisticsImpl(Number[] numbers) {
			double[] doubleArray = new double[numbers.length];
			for (int i = 0; i < numbers.length; i++) {
				Number number = numbers[i];
				// Fails fast and reports the index of the first null value.
				if (number == null) {
					throw new IllegalArgumentException("The numbers cannot be null, got null at " + i);
				}
				doubleArray[i] = number.doubleValue();
			}
			this.statistics = new DescriptiveStatistics(doubleArray);
		}

		@Override
		public double getMin() {
			return statistics.getMin();
		}

		@Override
		public double getMax() {
			return statistics.getMax();
		}

		@Override
		public double getMedian() {
			// The median is the 50th percentile with Commons Math's default estimation. Values 1,
			// 2, 3, 4 give 2.5.
			return statistics.getPercentile(50.0);
		}

		@Override
		public double getMean() {
			return statistics.getMean();
		}

		@Override
		public double getStandardDeviation() {
			// This is the sample standard deviation with an n-1 divisor. A single value gives 0.
			return statistics.getStandardDeviation();
		}

	}

}
