/*
 * Computes one data row, with its header, that describes a molecule.
 */
package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;

public interface MoleculeDescriptor {
    MoleculeData describe(Molecule molecule);
}
