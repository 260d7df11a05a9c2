package com.zalvevio.api.genomics.base.immune.compare;

/**
 * The frequency is a percentage. Computations divide it by 100 so it matches the count fractions.
 */
public interface ComparableClonotype {

	/**
	 * Get the number of reads that support this clonotype.
	 */
	int getCount();

	/**
	 * Return {@code true} if and only if this clonotype has an associated frequency.
	 */
	boolean hasFrequency();

	/**
	 * Get the frequency of this clonotype within the chain as a percentage between
	 * 0.0 and 100.0 (inclusive). Note that the value is only valid if
	 * {@link #hasFrequency()} returns {@code true}.
	 */
	double getFrequency();

	/**
	 * Get the chain of this clonotype.
	 */
	ComparableChain getChain();

	/**
	 * Get the key of this clonotype.
	 */
	ComparableClonotypeKey getKey();

}
