package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;

import java.util.List;

/**
 * Interface for extra plants score terms.
 */
public interface PlantsScoreTerm {
    /**
     * Calculates the score value for this ligand.
     * @param ligand the ligand to calculate values for
     * @return the calculated value
     */
    double scoreLigand(final Ligand ligand);

    /**
     * Calculates the score value for the atoms in this list.
     * @param ligandAtoms the list of atoms to calculate pairwise values for
     * @return the calculated value
     */
    double scoreAtoms(List<MoleculeAtom> ligandAtoms);

    /**
     * @return a description of this term
     */
    String getDescription();
}
