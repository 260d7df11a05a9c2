/*
 * Declares the settings an algorithm for assembling into a contig exposes: two read-only flags,
 * plus setters for warnings, stringency, minimum length and trimming. It builds on the
 * input-objects and modify-objects algorithm contracts.
 */
package com.zalvevio.api.gene.algorithms;

import com.zalvevio.api.free.algorithms.framework.Algorithm;
import com.zalvevio.api.free.algorithms.framework.InputObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.ModifyObjectsAlgorithm;

public interface AssembleToContigAlgorithmIF extends Algorithm, InputObjectsAlgorithm, ModifyObjectsAlgorithm
{
	public boolean isUseTableBox();
	public boolean makeNewContig();

	public void setShouldWarn(boolean yesOrNo);
	public void setStringency(int stringency);

	// normal assemble options
	public void setMinimumLength(int minimumVerificationLength);
	public void setUseTrim(boolean useTrim);

}
