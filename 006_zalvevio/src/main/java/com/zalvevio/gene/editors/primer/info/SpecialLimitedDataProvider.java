/*
 * Adds to LimitedDataProvider a second pair of minimum and maximum bounds that depend on the
 * sequence.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public interface SpecialLimitedDataProvider extends LimitedDataProvider {
	double getSpecialMinimum(Sequence sequence);

	double getSpecialMaximum(Sequence sequence);
}
