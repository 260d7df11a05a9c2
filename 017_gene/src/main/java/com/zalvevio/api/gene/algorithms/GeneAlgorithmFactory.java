/*
 * Creates the three kinds of assembly algorithm; the reference and assemble-to-contig variants are
 * built with a WorkbenchManager.
 */
package com.zalvevio.api.gene.algorithms;

import com.zalvevio.api.free.workbench.WorkbenchManager;

public interface GeneAlgorithmFactory {
    AssemblyAlgorithmIF createAssemblyAlgorithm();

    ReferenceAssemblyAlgorithmIF createReferenceAssemblyAlgorithm(WorkbenchManager wbm);

    AssembleToContigAlgorithmIF createAssembleToContigAlgorithm(WorkbenchManager wbm);
}
