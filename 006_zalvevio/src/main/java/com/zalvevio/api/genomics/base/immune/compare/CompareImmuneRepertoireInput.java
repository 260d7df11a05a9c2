/*
 * Holds the list of clonotype sources to compare, built by begin(), then clonotypeSources(...),
 * then finish(). finish() throws IllegalArgumentException if the list was never set or was set to
 * null, but an empty list passes. The list reference is stored as given, and calling
 * clonotypeSources again replaces the earlier list.
 */
package com.zalvevio.api.genomics.base.immune.compare;

import java.util.List;

public class CompareImmuneRepertoireInput {

	private final List<? extends ComparableClonotypesSource> clonotypesSources;

	private CompareImmuneRepertoireInput(List<? extends ComparableClonotypesSource> clonotypesSources) {
		this.clonotypesSources = clonotypesSources;
	}

	public List<? extends ComparableClonotypesSource> getClonotypesSources() {
		return clonotypesSources;
	}

	public static Builder begin() {
		return new Builder();
	}

	public static class Builder {

		private List<? extends ComparableClonotypesSource> clonotypesSources;

		public Builder clonotypeSources(List<? extends ComparableClonotypesSource> clonotypesSources) {
			this.clonotypesSources = clonotypesSources;
			return this;
		}

		public CompareImmuneRepertoireInput finish() {
			if (this.clonotypesSources == null) {
				throw new IllegalArgumentException("Clonotype sources have not been set");
			}
			return new CompareImmuneRepertoireInput(clonotypesSources);
		}

	}

}
