/*
 * Static hook run when pairedness modes are set or loaded.
 */
package com.zalvevio.api.genomics.base.sequencesort;

public class SequenceSorterAsserts {

	public static void assertPreservePairnednessRequiresUniquePairedness() {
		// intentionally empty
	}
}
