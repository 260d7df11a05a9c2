/*
 * A named energy contribution that can be evaluated for a whole ligand or for a given list of
 * atoms.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;

import java.util.List;

public interface SoftConstraint {
	double getEnergy(Ligand ligand);
	double getEnergy(List<MoleculeAtom> atoms);
	String getName();
}
