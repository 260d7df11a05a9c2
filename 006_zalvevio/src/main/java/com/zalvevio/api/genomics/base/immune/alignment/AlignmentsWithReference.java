/*
 * Groups a clonotype reference with the reads aligned against it.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import java.util.List;

public interface AlignmentsWithReference {

	ClonotypeReference getReference();
	List<? extends AlignedRead> getAlignedReads();
}
