/*
 * Enumerates two ways of choosing which group means to compare: all pairs of groups, or each group
 * against a chosen reference. Each constant carries a short name returned by getName and a long
 * text returned by both toString and getDescription.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

public enum Comparisons implements Named, Described {
	ALLPAIRS("All pairs", "A test for equality of group means will be carried out for all pairs of groups"), AGAINSTREFERENCE(
			"Against reference",
			"Select reference group against whose mean the mean of each of the other groups will be tested for equality");
	final String shortDisplayName;
	final String longDisplayName;

	private Comparisons(final String shortDescription, final String longDescription) {
		shortDisplayName = shortDescription;
		longDisplayName = longDescription;
	}

	@Override
	public String toString() {
		return longDisplayName;
	}

	@Override
	public String getDescription() {
		return longDisplayName;
	}

	@Override
	public String getName() {
		return shortDisplayName;
	}
}
