package com.zalvevio.api.genomics.base.immune.compare;

import java.util.Collection;

public interface ComparableClonotypesSource {

	/**
	 * Get the name of this source.
	 */
	String getName();

	/**
	 * Get the total count of clonotypes of all chains in this sample.
	 */
	default long getTotalCount() {
		// Sums in long so that totals beyond the int range do not overflow.
		long result = 0;
		for (ComparableClonotype clonotype : getClonotypes()) {
			result += clonotype.getCount();
		}
		return result;
	}

	/**
	 * Get the total count of clonotypes of the given chain in this sample.
	 */
	default long getCount(ComparableChain chain) {
		long result = 0;
		for (ComparableClonotype clonotype : getClonotypes()) {
			// equals is called on the argument, so a null chain throws. Both defaults walk every
			// clonotype on each call.
			if (chain.equals(clonotype.getChain())) {
				result += clonotype.getCount();
			}
		}
		return result;
	}

	/**
	 * Returns {@code true} if and only if all clonotypes of this clonotypes source
	 * has frequencies associated with them.
	 */
	boolean hasFrequencies();

	/**
	 * Get the clonotypes in this source.
	 */
	Collection<? extends ComparableClonotype> getClonotypes();

	/**
	 * Get the clonotype with the given key or throw an
	 * IllegalArgumentException.
	 */
	ComparableClonotype getClonotype(ComparableClonotypeKey key) throws IllegalArgumentException;

}
