/*
 * Declares a factory that builds the protein structure algorithm and the Pfam algorithm, each from
 * a given WorkbenchManager.
 */
package com.zalvevio.api.protein.algorithms;

import com.zalvevio.api.free.workbench.WorkbenchManager;

public interface ProteinAlgorithmFactory
{
    public ProteinStructureAlgorithmIF createProteinStructureAlgorithm(WorkbenchManager manager);
    public PfamAlgorithmIF createPfamAlgorithm(WorkbenchManager manager);
}
