package com.zalvevio.dna.base.algo.epcr;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;

/**
 * One binding site of a primer on a sequence, with the properties of the primer. Ordered by
 * position; reverse sites carry their position negated.
 */
public class PrimerMatchInfo implements Comparable<PrimerMatchInfo> {

	public final int position;
	public int misPrimes;
	/** The number of binding sites of the same primer on the sequence, or -1 if not counted yet. */
	public final int otherMatchesOnSeq;
	public final String primerName;
	/** The primer residues, with mismatching residues marked once the site is fully compared. */
	public String primerString;
	public final String primerId;
	/** Whether the primer binds the reverse strand. */
	public final boolean reverseString;
	public final double meltingTemp;
	public final int selfAnnealing;
	public final String selfAnnealingAlignment;
	public final int selfEndAnnealing;
	public final double gcContent;
	public final int secondaryStructureScore;
	public final RnaSecondaryStructure secondaryStructure;

	public PrimerMatchInfo(int position, int misPrimes, int otherMatchesOnSeq, String primerName,
			String primerString, String primerId, boolean reverseString, double meltingTemp,
			int selfAnnealing, String selfAnnealingAlignment, int selfEndAnnealing, double gcContent,
			int secondaryStructureScore, RnaSecondaryStructure secondaryStructure) {
		this.position = position;
		this.misPrimes = misPrimes;
		this.otherMatchesOnSeq = otherMatchesOnSeq;
		this.primerName = primerName;
		this.primerString = primerString;
		this.primerId = primerId;
		this.reverseString = reverseString;
		this.meltingTemp = meltingTemp;
		this.selfAnnealing = selfAnnealing;
		this.selfAnnealingAlignment = selfAnnealingAlignment;
		this.selfEndAnnealing = selfEndAnnealing;
		this.gcContent = gcContent;
		this.secondaryStructureScore = secondaryStructureScore;
		this.secondaryStructure = secondaryStructure;
	}

	public void updateMisPrimes(int misPrimes) {
		this.misPrimes = misPrimes;
	}

	public void updatePrimerString(String primerString) {
		this.primerString = primerString;
	}

	@Override
	public int compareTo(PrimerMatchInfo other) {
		return Integer.compare(position, other.position);
	}

	@Override
	public String toString() {
		return primerName + " at " + position + (reverseString ? " (reverse)" : "") + ", mismatches: " + misPrimes;
	}
}
