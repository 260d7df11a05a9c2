package com.zalvevio.api.genomics.base.immune.compare;

public interface ComparableChain {

	/**
	 * Get the name of this chain.
	 */
	String getName();

	/**
	 * Get the short name of this chain.
	 */
	String getShortName();

	/**
	 * Chains are matched with equals, so equals and hashCode must agree.
	 */
	@Override
	int hashCode();

	@Override
	boolean equals(Object obj);

}
