/*
 * Bundles bounded inputs together with their input types and ChIP-seq statistics.
 */
package com.zalvevio.api.clc.algo.peakshape;

import java.util.List;

public interface PKSBoundedInputMapping {
	List<PKSBoundedInputType> getTypes();
	List<PKSBoundedInput> getBoundedInputs();
	List<PKSChIPSeqStats> getStats();
}
