/*
 * Adds to SignatureFinder two boolean checks that a caller can run on a single
 * ScatteredLocalAlignment.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

public interface UnalignedEndFinder extends SignatureFinder {
	boolean preCheckMatchIsValid(ScatteredLocalAlignment m);

	public boolean isTrimmed(ScatteredLocalAlignment m);
}
