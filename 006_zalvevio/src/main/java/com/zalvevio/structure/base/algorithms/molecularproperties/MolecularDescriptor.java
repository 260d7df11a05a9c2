/*
 * Common contract for descriptors: each turns a molecule into a row of values paired with column
 * headers.
 */
package com.zalvevio.structure.base.algorithms.molecularproperties;

import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;

public interface MolecularDescriptor {

    MoleculeData calculate(Molecule molecule);
}
