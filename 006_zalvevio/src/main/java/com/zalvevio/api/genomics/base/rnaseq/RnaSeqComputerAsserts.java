package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.genomics.base.sequencesort.SequenceSorterAsserts;

/**
 * Asserts specific for {@link RnaSeqComputer}
 *
 */
public class RnaSeqComputerAsserts {

	/**
	 * Assert that a mix of pairedness is not allowed when sorting.
	 * @see SequenceSorterAsserts#assertPreservePairnednessRequiresUniquePairedness()
	 */
	public static void assertDisallowMixOfPairednessWhenSorting() {
		// Relies on the sorter's own assert, so any change there also changes this RNA-Seq check.
		SequenceSorterAsserts.assertPreservePairnednessRequiresUniquePairedness();
	}

}
