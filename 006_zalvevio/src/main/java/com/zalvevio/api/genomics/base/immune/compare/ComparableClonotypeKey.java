/*
 * Identifies a clonotype by equals and hashCode, so keys can serve in hash sets.
 */
package com.zalvevio.api.genomics.base.immune.compare;

public interface ComparableClonotypeKey {

	@Override
	int hashCode();

	@Override
	boolean equals(Object obj);

}
