/*
 * Models a candidate fusion from two breakpoints and the read counts behind each. Which breakpoint
 * is the five-prime or three-prime end is worked out on each call by checking the base breakpoint
 * first and falling back to the unaligned one. Gene ids, the fusion id and the gene pair all come
 * from that choice. Rank and pair id begin at a -1 marker, and their getters throw until a setter
 * has stored another value. Chromosome, fusion regions, the ignored flag and the aligning-CDS
 * result are plain mutable annotations with no ordering rules.
 */
package com.zalvevio.genomics.base.algo.fusion.fusion;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPoint;
import com.zalvevio.genomics.base.algo.fusion.readcount.GenePair;

public class Fusion {

	public static final String FUSION_NAME_SEPARATOR = "-";

	/**
	 * Using -1 as the marker means a call to setFusionRank(-1) leaves the rank reported as unset.
	 */
	private static final int UNSET_FUSION_RANK = -1;

	private static final int UNSET_PAIR_ID = -1;

	private final BreakPoint baseBreakPoint;
	private final BreakPoint unalignedBreakPoint;
	private final int baseReadCount;
	private final int unalignedEndReadCount;
	private final int fusionCrossingReadCount;
	private final boolean exotic;

	private int fusionRank = UNSET_FUSION_RANK;

	/**
	 * Id shared by related fusions.
	 */
	private int fusionPairId = UNSET_PAIR_ID;

	/**
	 * Flag used to label fusions to be ignored.
	 */
	private boolean ignored = false;

	private Chromosome fusionChromosome;

	private Region fivePrimeFusionRegion;
	private Region threePrimeFusionRegion;

	/**
	 * Has three states: null before any result is recorded, then true or false as
	 * recordAligningCds allows.
	 */
	private Boolean foundAligningCds = null;

	public Fusion(BreakPoint baseBreakPoint, BreakPoint unalignedBreakPoint, int baseReadCount, int unalignedEndReadCount) {

		// Only the sum is checked, so counts of 0 and 3 are accepted and give 3 crossing reads,
		// while 0 and 0 are rejected.
		if ((baseReadCount + unalignedEndReadCount) == 0) {
			throw new IllegalArgumentException("There must be a non-zero number of fusion crossing reads");
		}

		this.baseBreakPoint = baseBreakPoint;
		this.unalignedBreakPoint = unalignedBreakPoint;
		this.baseReadCount = baseReadCount;
		this.unalignedEndReadCount = unalignedEndReadCount;
		this.fusionCrossingReadCount = baseReadCount + unalignedEndReadCount;

		// Fixed at construction: the fusion is exotic if either breakpoint reports itself as
		// exotic.
		this.exotic = baseBreakPoint.isExotic() || unalignedBreakPoint.isExotic();
	}

	public BreakPoint getBaseBreakPoint() {
		return this.baseBreakPoint;
	}

	public BreakPoint getUnalignedBreakPoint() {
		return this.unalignedBreakPoint;
	}

	public int getBaseReadCount() {
		return this.baseReadCount;
	}

	public int getUnalignedEndReadCount() {
		return this.unalignedEndReadCount;
	}

	public int getFusionCrossingReadCount() {
		return this.fusionCrossingReadCount;
	}

	/**
	 * The unaligned breakpoint is returned whenever the base one is not three-prime, without
	 * checking its own orientation.
	 */
	public BreakPoint getThreePrimeBreakPoint() {
		if (this.baseBreakPoint.isThreePrime()) {
			return this.baseBreakPoint;
		} else {
			return this.unalignedBreakPoint;
		}
	}

	public BreakPoint getFivePrimeBreakPoint() {
		if (this.baseBreakPoint.isFivePrime()) {
			return this.baseBreakPoint;
		} else {
			return this.unalignedBreakPoint;
		}
	}

	public void setFusionRank(int fusionRank) {
		this.fusionRank = fusionRank;
	}

	public int getFusionRank() {
		if (!isFusionRankSet()) {
			throw new IllegalStateException("The fusion rank has not been computed yet");
		} else {
			return this.fusionRank;
		}
	}

	public void setFusionPairId(int pairId) {
		this.fusionPairId = pairId;
	}

	public int getFusionPairId() {
		if (!isFusionPairIdSet()) {
			throw new IllegalStateException("The fusion pair id has not been computed yet");
		} else {
			return this.fusionPairId;
		}
	}

	public GenePair getFusionGenePair() {
		// The pair is ordered five-prime first and three-prime second, matching the order used by
		// getFusionId.
		return new GenePair(getFivePrimeGeneId(), getThreePrimeGeneId());
	}

	public String getFivePrimeGeneId() {
		return getFivePrimeBreakPoint().getGeneId();
	}

	public String getThreePrimeGeneId() {
		return getThreePrimeBreakPoint().getGeneId();
	}

	public String getFusionId() {
		// For example, a five-prime gene id "A" and a three-prime gene id "B" give the id "A-B".
		return getFivePrimeGeneId() + FUSION_NAME_SEPARATOR + getThreePrimeGeneId();
	}

	public boolean isSameGeneFusion() {
		return getFivePrimeGeneId().equals(getThreePrimeGeneId());
	}

	@Override
	public String toString() {
		return getFusionId();
	}

	public void setIgnored(boolean b) {
		this.ignored = b;
	}

	public boolean isIgnored() {
		return this.ignored;
	}

	/**
	 * The pair-id check below is private, so callers can only reach the pair id through the
	 * throwing getter.
	 */
	public boolean isFusionRankSet() {
		return (this.fusionRank != UNSET_FUSION_RANK);
	}

	private boolean isFusionPairIdSet() {
		return (this.fusionPairId != UNSET_PAIR_ID);
	}

	public boolean isExotic() {
		return this.exotic;
	}

	public void setChromosomeFusion(Chromosome chromosomeFusion) {
		this.fusionChromosome = chromosomeFusion;
	}

	public Chromosome getFusionChromosome() {
		return this.fusionChromosome;
	}

	public void setFivePrimeFusionRegion(Region fivePrimeFusionRegion) {
		this.fivePrimeFusionRegion = fivePrimeFusionRegion;
	}

	public void setThreePrimeFusionRegion(Region threePrimeFusionRegion) {
		this.threePrimeFusionRegion = threePrimeFusionRegion;
	}

	public Region getFivePrimeFusionRegion() {
		return this.fivePrimeFusionRegion;
	}

	public Region getThreePrimeFusionRegion() {
		return this.threePrimeFusionRegion;
	}

	public void recordAligningCds(boolean aligns) {

		// A true result is sticky: recording false, then true, then false leaves true, because
		// later false values are kept only while nothing has been recorded.
		if ((this.foundAligningCds == null) || aligns) {
			this.foundAligningCds = aligns;
		}
	}

	/**
	 * Gives null when nothing has been recorded, otherwise the text "Yes" or "No".
	 */
	public String getAligningCdsValue() {
		if (this.foundAligningCds == null) {
			return null;
		} else {
			return this.foundAligningCds ? "Yes" : "No";
		}
	}
}
