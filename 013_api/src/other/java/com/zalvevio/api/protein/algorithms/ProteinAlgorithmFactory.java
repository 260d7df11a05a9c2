/*
 * Supplies a protein structure algorithm built for whichever workbench manager the caller passes
 * in.
 */
package com.zalvevio.api.protein.algorithms;

import com.zalvevio.api.free.workbench.WorkbenchManager;

 public interface ProteinAlgorithmFactory {
    public ProteinStructureAlgorithmIF createProteinStructureAlgorithm(WorkbenchManager workbenchManager);
}
