/*
 * Aligned reads with a reference plus CDR3 symbols; hasUniqueCdr3 defaults to true.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

public interface AlignmentsForSequenceCluster extends AlignmentsWithReference {
	default boolean hasUniqueCdr3() {
		return true;
	}
	byte[] getCdr3Symbols();
}
