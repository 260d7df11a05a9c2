/*
 * Common contract for calculators that turn one molecule into MoleculeData holding named property
 * values.
 */
package com.zalvevio.structure.base.algorithms.molecularproperties;

import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;

public interface MoleculeDataCalculator {
   MoleculeData computeData(Molecule molecule);
}
