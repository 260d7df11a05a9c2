/*
 * Merges clonotypes whose CDR3s differ by a few mismatches into heavier clonotypes that share the
 * chain, the CDR3 length and compatible segments. Within each chain and length group, sorted
 * lightest first, each candidate is compared against absorbents from the heaviest down. The scan
 * stops once an absorbent weighs less than minWeightRatio times the candidate, and all matching
 * absorbents receive the candidate through one callback. Mismatches at positions where the
 * candidate's quality falls more than qualClusteringMinSd standard deviations below its mean are
 * counted apart, and up to qualClusteringMaxDist of them are allowed beyond the simple limit.
 */
package com.zalvevio.genomics.base.immune.merger;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.genomics.base.immune.merge.MergeClonotypeCallback;
import com.zalvevio.api.genomics.base.immune.merge.MergeableClonotype;
import com.zalvevio.genomics.base.immune.merge.ClonotypeMergerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class Cdr3Merger {

	/**
	 * An absorbent must weigh at least this multiple of the candidate; the builder default is 4.0.
	 */
	private final double minWeightRatio;
	private final int simpleClusteringMaxDist;
	/**
	 * The number of standard deviations below the candidate's mean quality at which a position
	 * counts as low quality.
	 */
	private final double qualClusteringMinSd;
	/**
	 * Extra mismatches allowed on top of simpleClusteringMaxDist, provided they fall at
	 * low-quality positions.
	 */
	private final double qualClusteringMaxDist;
	
	/**
	 * Takes the tuning values directly, without the builder's defaults.
	 */
	protected Cdr3Merger(double minWeightRatio, int simpleClusteringMaxDist,
			double qualClusteringMinSd, double qualClusteringMaxDist) {
		this.minWeightRatio = minWeightRatio;
		this.simpleClusteringMaxDist = simpleClusteringMaxDist;
		this.qualClusteringMinSd = qualClusteringMinSd;
		this.qualClusteringMaxDist = qualClusteringMaxDist;
	}
	
	private Cdr3Merger(Builder builder) {
		this.minWeightRatio = builder.minClusterRatio;
		this.simpleClusteringMaxDist = builder.maxErrors;
		this.qualClusteringMinSd = builder.lowQualDifferenceThreshold;
		this.qualClusteringMaxDist = builder.maxLowQualErrors;
	}

	public <C extends MergeableClonotype> void merge(Collection<C> clonotypes, MergeClonotypeCallback<C> callback, Activity activity) {
		Collection<? extends Collection<C>> groupedByChain = MergerUtils.groupByChain(clonotypes);
		for (Collection<C> groupedClonotypesByChain : groupedByChain) {
			
			Collection<? extends Collection<C>> groupedByLength = MergerUtils.groupByProperty(groupedClonotypesByChain, clonotype -> clonotype.getCdr3().length());
			for (Collection<C> groupedClonotypesByLength : groupedByLength) {
				List<C> ordered = ClonotypeMergerImpl.sortClonotypesByWeightAndThenStringRepresentation(groupedClonotypesByLength);
				
				Set<C> hasBeenAbsorbed = new HashSet<C>();
				// candidate is absorbed by absorbent
				
				ListIterator<C> lowToHighIterator = ordered.listIterator();
				while(lowToHighIterator.hasNext()) {
					C candidate = lowToHighIterator.next();
					Collection<C> absorbents = new ArrayList<C>();
					
					// Each candidate restarts the scan from the heaviest clonotype, because the
					// list is ascending and the weight break below relies on every later absorbent
					// being lighter.
					ListIterator<C> highToLowIterator = ordered.listIterator(ordered.size());
					while(highToLowIterator.hasPrevious()) {
						C absorbent = highToLowIterator.previous();
						
						if(hasBeenAbsorbed.contains(absorbent)) {
							continue;
						}
						
						
						// stop once absorbents are no longer at least minWeightRatio times heavier than the candidate
						if (absorbent.getWeight() < (minWeightRatio * candidate.getWeight())) {
							// With ratio 4 and a candidate of weight 10, only absorbents of weight
							// 40 or more are tested; the first one under 40 ends the scan.
							break;
						}
						
						if (canMerge(absorbent, candidate)) {
							absorbents.add(absorbent);
						}
					}
					
					if (!absorbents.isEmpty()) {
						callback.absorb(candidate, absorbents);
						// Marking the candidate keeps it from acting as an absorbent for later,
						// heavier candidates in this group.
						hasBeenAbsorbed.add(candidate);
					}
				}
			}
		}
	}

	boolean canMerge(MergeableClonotype absorbent, MergeableClonotype candidate) {
		if (absorbent == candidate) {
			return false;
		}

		if (absorbent.getChain() != candidate.getChain()) {
			return false;
		}

		// merge groups by length already, but canMerge may be called on its own
		String absorbentCdr3 = absorbent.getCdr3();
		String candidateCdr3 = candidate.getCdr3();

		if (absorbentCdr3.length() != candidateCdr3.length()) {
			return false;
		}

		if (!MergerUtils.canMergeSegments(absorbent, candidate)) {
			return false;
		}
		
		// Only the candidate's per-position quality decides which mismatches are low quality; the
		// absorbent's quality is not used.
		double[] avgQ = candidate.getCdr3AvgQualityScores();
		return canMergeCdr3(absorbentCdr3, candidateCdr3, avgQ);
	}

	boolean canMergeCdr3(String absorbentCdr3, String candidateCdr3,
			double[] avgQ) {
		// Without quality scores every mismatch counts toward the simple limit.
		DoubleDouble meanAndSd = avgQ == null ? null : meanAndSd(avgQ);

		int qualMismatches = 0;
		int mismatches = 0;
		for (int i = 0; i < absorbentCdr3.length(); i++) {
			if (absorbentCdr3.charAt(i) != candidateCdr3.charAt(i)) {
				// avgQ is indexed by CDR3 position; for example, with mean 30, sd 5 and threshold
				// 1.0, a mismatch at a position with average quality below 25 counts as low
				// quality.
				if(avgQ != null && avgQ[i] < (meanAndSd.d1 - qualClusteringMinSd*meanAndSd.d2)) {
					// low avg q score at mismatch site
					qualMismatches++;
				} else {
					// mismatch at a position that is not low quality
					mismatches++;
				}
				
				// exceeded simple clustering dist
				if (mismatches > simpleClusteringMaxDist) {
					return false;
				}
				
				// exceeded low quality clustering dist
				if (qualMismatches + mismatches > (qualClusteringMaxDist + simpleClusteringMaxDist)) {
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Computes the mean and the sample standard deviation in one pass from the sum and the sum of
	 * squares: {1,2,3} gives s=6, uss=14, ssd=2 and sd=1. A single value gives 0/0, so sd is NaN
	 * and no position then compares as low quality.
	 */
	static DoubleDouble meanAndSd(double[] x) {
		double s = 0;
		double uss = 0;
		int n = x.length;
		for (int i = 0; i < n; i++) {
			s += x[i];
			uss += x[i] * x[i];
		}

		double mean = s / n;
		double ssd = uss - s * s / n;
		double sd = Math.sqrt(ssd / (n - 1));

		return DoubleDouble.with(mean, sd);
	}
	
	
	
	/**
	 * Any setter left uncalled keeps its default, and build passes the values unchecked to the
	 * private constructor.
	 */
	public static class Builder {
		private double minClusterRatio = 4.0;
		private int maxErrors = 1;
		private double lowQualDifferenceThreshold = 1.0;
		private int maxLowQualErrors = 3;
		
		public Builder minClusterRatio(double minClusterRatio) {
			this.minClusterRatio = minClusterRatio;
			return this;
		}
		
		public Builder maxErrors(int maxErrors) {
			this.maxErrors = maxErrors;
			return this;
		}
		
		public Builder lowQualDifferenceThreshold(double lowQualDifferenceThreshold) {
			this.lowQualDifferenceThreshold = lowQualDifferenceThreshold;
			return this;
		}
		
		public Builder maxLowQualErrors(int maxLowQualErrors) {
			this.maxLowQualErrors = maxLowQualErrors;
			return this;
		}
		
		public Cdr3Merger build() {
			return new Cdr3Merger(this);
		}
	}
}
