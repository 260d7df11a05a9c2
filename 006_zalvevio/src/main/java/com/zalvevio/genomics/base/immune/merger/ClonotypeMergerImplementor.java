package com.zalvevio.genomics.base.immune.merger;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.genomics.base.immune.merge.ClonotypeAbsorbment;
import com.zalvevio.api.genomics.base.immune.merge.ClonotypeMergeReason;
import com.zalvevio.api.genomics.base.immune.merge.ClonotypeMergerCallback;
import com.zalvevio.api.genomics.base.immune.merge.ClonotypeMergerInput;
import com.zalvevio.api.genomics.base.immune.merge.MergeableClonotype;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Implementation of clonotype merging.
 */
public class ClonotypeMergerImplementor {
	
	/**
	 * Collections.sort is stable, so entries of equal weight keep their order from the group.
	 */
	private static final Comparator<MergeableClonotype> BY_INCREASING_WEIGHT = Comparator.comparingDouble(MergeableClonotype::getWeight); // Increasing sortorder
	
	/**
	 * Merge clonotypes using the provided input.
	 * 
	 * @param input the {@link ClonotypeMergerInput}
	 */
	public static <C extends MergeableClonotype> void merge(ClonotypeMergerInput<C> input) {
		Collection<C> clonotypes = input.getClonotypes();

		// To reduce the size of combinations to be evaluated, reduce the evaluation scope
		// such that we only evaluate merging of those with the same receptor chain, same V and same J.

		// This is the same as invoking groupByChain and then groupByProperty using new AbsorbableCoarseKey(clonotype);
		Collection<? extends Collection<C>> groups = MergerUtils.groupByProperty(clonotypes, clonotype -> new AbsorbableCoarseKey(clonotype));
		ClonotypeMergerCallback<C> callback = input.getCallback();
		Activity activity = input.getActivity();

		int groupIndex = 0;
		int groupCount = groups.size();

		// Iterate over the individual groups
		for (Collection<C> group : groups) {
			// Progress is set before the group is handled, so it counts groups already finished.
			activity.setProgress(groupIndex, groupCount); groupIndex++;

			if (group.size() == 1) {
				// Nothing to merge if there is just one clonotype
				continue;
			}

			// Sort the group by increasing weight
			List<C> ordered = new ArrayList<>(group);
			Collections.sort(ordered, BY_INCREASING_WEIGHT);

			// Loop over all entries and check if it can be absorbed
			for (int absorbeeIndex = 0; absorbeeIndex < ordered.size(); absorbeeIndex++) {
				C candidateAbsorbee = ordered.get(absorbeeIndex);

				// All absorments for this entry
				Collection<ClonotypeAbsorbment<C>> absorbments = new ArrayList<>();

				// Loop over entries ordered decreasingly by weight to match the heaviest first.
				absorbents:
				for (int absorbentIndex = ordered.size() - 1; absorbentIndex > absorbeeIndex; absorbentIndex--) {
					C candidateAbsorbent = ordered.get(absorbentIndex);

					// Possible merge reasons for this pair
					Collection<ClonotypeMergeReason> mergeReasons = new ArrayList<>();

					// Any update of the absorbent clonotype
					ClonotypeAbsorbment.UpdateAbsorbentClonotype update = ClonotypeAbsorbment.UpdateAbsorbentClonotype.NO_UPDATE;

					// First do a fast comparison based on the merged values
					////////////////////////////////////////////////////////

					if (candidateAbsorbent.isTheSameAsOriginal(candidateAbsorbee)) {
						// If we are comparing to the original entry then no need to try merging, just remove it
						mergeReasons.add(ClonotypeMergeReason.IDENTICAL);
					} else if (candidateAbsorbent.isTheSameAsUpdated(candidateAbsorbee)) {
						mergeReasons.add(ClonotypeMergeReason.IDENTICAL_DUE_TO_MERGING);
					} else {
						////////////////////////////////////////////////////////
						List<MergeStatusAndContext> mergeStatusAndContext = new ArrayList<>(); // Gather all conditions here

						// Check for CDR3 of equal length with max mismatch
						MergeStatusAndContext cdr3AndD = Cdr3AndDStatus.of(candidateAbsorbent, candidateAbsorbee, input);
						mergeStatusAndContext.add(cdr3AndD);

						MergeStatusAndContext cStatusAndContext = CStatus.of(candidateAbsorbent, candidateAbsorbee, input);
						mergeStatusAndContext.add(cStatusAndContext);

						// Statuses are checked in list order, but an incompatible status from any
						// check drops the whole pair, including reasons already gathered from
						// earlier checks. The input merge flags are not consulted for
						// incompatibility.
						for (MergeStatusAndContext statusAndContext : mergeStatusAndContext) {
							if (statusAndContext.mergeStatus.incompatible()) {
								// Stop checking, we know enough to just skip this comparison
								continue absorbents;
							} else if (statusAndContext.mergeStatus.canMerge() && statusAndContext.merge || statusAndContext.mergeStatus.canAlwaysMerge()) {
								// Record the reason and collect any update of the absorbent
								mergeReasons.add(statusAndContext.mergeReason);
								// Updates from several checks are combined; only the C check can
								// supply something other than NO_UPDATE.
								update = update.ofUnion(statusAndContext.updateAbsorbmentClonotype);
							}
						}

					}

					// Now add an absorment if applicable.
					if (!mergeReasons.isEmpty()) {
						absorbments.add(new ClonotypeAbsorbment<>(candidateAbsorbent, mergeReasons, update));
					}

				}

				if (absorbments.size() > 0) {
					// An absorbee that matched no absorbent produces no callback.
					callback.absorb(candidateAbsorbee, absorbments);
				}
			}
		}
		
	}

	/**
	 * Coarse grouping key made of the chain plus the presentation strings of the original, not the
	 * updated, V and J segment ids.
	 */
	private static class AbsorbableCoarseKey {
		private final Chain chain;
		private final String v;
		private final String j;

		public AbsorbableCoarseKey(MergeableClonotype clonotype) {
			this.chain = clonotype.getChain();
			this.v = SegmentId.getPresentation(clonotype.getOriginalSegmentIds(SegmentType.V));
			this.j = SegmentId.getPresentation(clonotype.getOriginalSegmentIds(SegmentType.J));
		}

		@Override
		public int hashCode() {
			// equals and hashCode use the same three fields, which grouping by this key relies on.
			return Objects.hash(chain, v, j);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AbsorbableCoarseKey that) {
				return this.chain == that.chain && this.v.equals(that.v) && this.j.equals(that.j);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return this.chain + ": " + v + " + " + j;
		}
	}

	private interface MergeStatus {
		boolean incompatible();

		boolean canAlwaysMerge();

		boolean canMerge();
	}

	private enum Cdr3AndDStatus implements MergeStatus {
		IDENTICAL(false, false, false),

		SAME_CDR3_DIFFERENT_D(false, true, false),

		DIFFERENT_CDR3(false, false, true),

		SHOULD_NOT_MERGE(true, false, false);

		private final boolean incompatible;
		private final boolean canAlwaysMerge;
		private final boolean canMerge;

		/**
		 * The arguments set incompatible, canAlwaysMerge and canMerge, in that order.
		 */
		Cdr3AndDStatus(boolean allowsMerge, boolean canAlwaysMerge, boolean canMerge) {
			this.incompatible = allowsMerge;
			this.canAlwaysMerge = canAlwaysMerge;
			this.canMerge = canMerge;
		}

		@Override
		public boolean incompatible() {
			return this.incompatible;
		}

		@Override
		public boolean canAlwaysMerge() {
			return this.canAlwaysMerge;
		}

		@Override
		public boolean canMerge() {
			return this.canMerge;
		}

		private static <C extends MergeableClonotype> MergeStatusAndContext of(C candidateAbsorbent, C candidateAbsorbee, ClonotypeMergerInput<C> input) {
			String absorbeeCdr3 = candidateAbsorbee.getCdr3();
			String absorbentCdr3 = candidateAbsorbent.getCdr3();

			Collection<? extends SegmentId> absorbeeDs = candidateAbsorbee.getUpdatedSegmentIds(SegmentType.D);
			Collection<? extends SegmentId> absorbentDs = candidateAbsorbent.getUpdatedSegmentIds(SegmentType.D);

			double minCdr3WeightRatio = input.getMinCdr3WeightRatio();
			double[] absorbeeCdr3AvgQualityScores = candidateAbsorbee.getCdr3AvgQualityScores();

			Cdr3AndDStatus cdr3AndDStatus;
			if (absorbeeCdr3.equals(absorbentCdr3)) {
				// If no mismatch then we can absorb unless we have different Ds
				if (absorbeeDs.equals(absorbentDs)) {
					cdr3AndDStatus = IDENTICAL;
				} else {
					cdr3AndDStatus = SAME_CDR3_DIFFERENT_D;
				}
			} else if (absorbeeCdr3.length() != absorbentCdr3.length()) {
				// If the length of the CDR3 is different we will never merge the two
				cdr3AndDStatus = SHOULD_NOT_MERGE;
			} else if (candidateAbsorbent.getWeight() < minCdr3WeightRatio * candidateAbsorbee.getWeight()) {
				cdr3AndDStatus = SHOULD_NOT_MERGE;
			} else if (isCdr3DifferencesOutOfRange(absorbentCdr3, absorbeeCdr3, absorbeeCdr3AvgQualityScores, input)) {
				cdr3AndDStatus = SHOULD_NOT_MERGE;
			} else {
				cdr3AndDStatus = DIFFERENT_CDR3;
			}

			boolean mergeCdr3 = input.isMergeCdr3();

			return MergeStatusAndContext.ofMerge(cdr3AndDStatus, mergeCdr3);
		}

		/**
		 * Callers must pass CDR3s of equal length, since both strings are indexed up to the
		 * absorbent's length.
		 */
		private static boolean isCdr3DifferencesOutOfRange(String absorbentCdr3, String absorbeeCdr3, double[] absorbeeCdr3AvgQualityScores, ClonotypeMergerInput<?> input) {
			int maxCdr3Errors = input.getMaxCdr3Errors();
			int maxLowQualCdr3Errors = input.getMaxLowQualCdr3Errors();
			double lowQualCdr3StdDev = input.getLowQualCdr3StdDev();

			MeanAndStdDev meanAndStdDev = MeanAndStdDev.of(absorbeeCdr3AvgQualityScores);

			int lowQualMismatches = 0;
			int mismatches = 0;
			for (int i = 0; i < absorbentCdr3.length(); i++) {
				if (absorbentCdr3.charAt(i) != absorbeeCdr3.charAt(i)) {
					// A mismatch is low quality when the absorbee's score at that position is
					// below mean minus lowQualCdr3StdDev standard deviations; mean 30, sd 2 and
					// factor 1.5 give a cut of 27. Without scores every mismatch counts as
					// regular. The scores array must cover the whole CDR3.
					if (absorbeeCdr3AvgQualityScores != null && absorbeeCdr3AvgQualityScores[i] < meanAndStdDev.mean - lowQualCdr3StdDev * meanAndStdDev.stdDev) {
						// We know we are low on the quality
						lowQualMismatches++;
					} else {
						mismatches++;
					}
					// If there are too many mismatches (limit) - exit
					if (mismatches > maxCdr3Errors) {
						return true;
					}
					// If number of mismatches (hi + lo qual) is too large - exit
					if (lowQualMismatches + mismatches > maxLowQualCdr3Errors + maxCdr3Errors) {
						return true;
					}
				}
			}

			return false;
		}

		private static class MeanAndStdDev {
			private final double mean;
			private final double stdDev;

			public MeanAndStdDev(double mean, double stdDev) {
				this.mean = mean;
				this.stdDev = stdDev;
			}

			public double getMean() {
				return mean;
			}

			public double getStdDev() {
				return stdDev;
			}

			public static MeanAndStdDev of(double[] values) {
				if (values != null) {
					// Very simple estimate of mean and standard deviation
					double s = 0;
					double uss = 0;
					int n = values.length;
					for (int i = 0; i < n; i++) {
						s += values[i];
						uss += values[i] * values[i];
					}

					// Sample estimate with n - 1. For {28, 30, 32}, s is 90 and uss is 2708, so
					// ssd is 2708 - 2700 = 8, sd is sqrt(8 / 2) = 2 and the mean is 30. One or
					// zero scores give a NaN sd or mean, which makes every low-quality comparison
					// false.
					double mean = s / n;
					double ssd = uss - s * s / n;
					double sd = Math.sqrt(ssd / (n - 1));
					return new MeanAndStdDev(mean, sd);
				} else {
					return null;
				}
			}
		}

	}

	private enum CStatus implements MergeStatus {
		IDENTICAL(false, false),

		CAN_MERGE(false, true),

		SHOULD_NOT_MERGE(true, false);

		private final boolean incompatible;
		private final boolean canMerge;

		/**
		 * The first argument sets incompatible, the second canMerge.
		 */
		CStatus(boolean allowsMerge, boolean shouldMerge) {
			this.incompatible = allowsMerge;
			this.canMerge = shouldMerge;
		}

		@Override
		public boolean incompatible() {
			return this.incompatible;
		}

		@Override
		public boolean canAlwaysMerge() {
			return false;
		}

		@Override
		public boolean canMerge() {
			return this.canMerge;
		}

		private static <C extends MergeableClonotype> MergeStatusAndContext of(C candidateAbsorbent, C candidateAbsorbee, ClonotypeMergerInput<C> input) {
			ClonotypeAbsorbment.UpdateAbsorbentClonotype updateAbsorbmentClonotype = ClonotypeAbsorbment.UpdateAbsorbentClonotype.NO_UPDATE;

			List<? extends SegmentId> absorbeeCs = candidateAbsorbee.getUpdatedSegmentIds(SegmentType.C);
			List<? extends SegmentId> absorbentCs = candidateAbsorbent.getUpdatedSegmentIds(SegmentType.C);

			double minWeightC = input.getMinWeightC();

			CStatus cStatus;
			// Compare the entries based on their current (updated) Cs.
			if (absorbeeCs.equals(absorbentCs)) {
				// Same Cs on both sides
				cStatus = IDENTICAL;
			} else if (absorbeeCs.isEmpty()) {
				cStatus = CAN_MERGE;
				// We don't have any information about Cs for the absorbee,
				// so we have nothing to add to the absorbent
			} else if (absorbentCs.isEmpty()) {
				// Shall we absorb according to the weight ?
				if (candidateAbsorbee.getWeight() < minWeightC) {
					cStatus = SHOULD_NOT_MERGE;
				} else {
					cStatus = CAN_MERGE;
					// We will update the absorbent to also contain the C's that are known for the absorbee
					updateAbsorbmentClonotype = new CUpdateAbsorbentClonotype(candidateAbsorbent, candidateAbsorbee, absorbeeCs);
				}
			} else {
				// Both are non-empty and not the same, this would merge entries of different isotypes which leads to ambiguity
				// so we will never merge
				cStatus = SHOULD_NOT_MERGE;
			}

			// CStatus never reports canAlwaysMerge, so a MISSING_C reason, and with it any C
			// update, is only collected when this flag is set.
			boolean mergeMissingC = input.isMergeMissingC();

			return MergeStatusAndContext.ofMerge(cStatus, mergeMissingC, updateAbsorbmentClonotype);
		}

	   /**
		 * This class is used to decide what to update the absorbent with in case an absorbtion happens strictly because the absorbee contains more Cs information than the absorbent
		 */

		private static class CUpdateAbsorbentClonotype implements ClonotypeAbsorbment.UpdateAbsorbentClonotype {

			private final MergeableClonotype candidateAbsorbent; private final MergeableClonotype candidateAbsorbee; private final List<? extends SegmentId> absorbeeCs;

			public CUpdateAbsorbentClonotype(MergeableClonotype candidateAbsorbent, MergeableClonotype candidateAbsorbee, List<? extends SegmentId> absorbeeCs) {
				this.candidateAbsorbent = candidateAbsorbent; this.candidateAbsorbee = candidateAbsorbee;
				this.absorbeeCs = absorbeeCs;
			}

			/**
			 * Only C ids are supplied; every other segment type returns null.
			 */
			@Override
			public List<? extends SegmentId> getUpdatedSegmentId(SegmentType type) {
				if (SegmentType.C == type) {
					return absorbeeCs;
				}
				return null;
			}

			@Override
			public String toString() {
				return "Update Cs: " + absorbeeCs + " (" + candidateAbsorbent + " absorbing " + candidateAbsorbee + ")";
			}

		}

	}

	private static class MergeStatusAndContext {
		private final MergeStatus mergeStatus;
		private final boolean merge;
		private final ClonotypeMergeReason mergeReason;
		private final ClonotypeAbsorbment.UpdateAbsorbentClonotype updateAbsorbmentClonotype;

		private MergeStatusAndContext(MergeStatus mergeStatus, boolean merge, ClonotypeMergeReason mergeReason, ClonotypeAbsorbment.UpdateAbsorbentClonotype updateAbsorbmentClonotype) {
			this.mergeStatus = mergeStatus;
			this.merge = merge;
			this.mergeReason = mergeReason;
			this.updateAbsorbmentClonotype = updateAbsorbmentClonotype;
		}

		/**
		 * CDR3 statuses always carry reason CDR3 and no absorbent update, while C statuses carry
		 * MISSING_C and the update decided by CStatus.
		 */
		private static MergeStatusAndContext ofMerge(Cdr3AndDStatus mergeStatus, boolean merge) {
			return new MergeStatusAndContext(mergeStatus, merge, ClonotypeMergeReason.CDR3, ClonotypeAbsorbment.UpdateAbsorbentClonotype.NO_UPDATE);
		}

		private static MergeStatusAndContext ofMerge(CStatus mergeStatus, boolean merge, ClonotypeAbsorbment.UpdateAbsorbentClonotype updateAbsorbmentClonotype) {
			return new MergeStatusAndContext(mergeStatus, merge, ClonotypeMergeReason.MISSING_C, updateAbsorbmentClonotype);
		}
	}

}
