/*
 * Steps through the rotamer potentials of one residue type and applies the selected one to a
 * residue. The constructor filters the loader's potentials once into a fixed list, next and
 * previous move a wrapping index over it, getLabel reports the position, and applyCurrentRotamer
 * hands the potential at that index to RotamerModifications.applyRotamer, which works on a deep
 * copy of the protein.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.PartialProteinModification;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.ResidueType;

import java.util.ArrayList;
import java.util.List;

public final class RotamerSelector {

    private final ResidueType residueType;
    private final List<RotamerPotential> potentials;
    private final int potentialCount;
    private int index;
    private boolean started;

    public RotamerSelector(ResidueType residueType) {
        this.residueType = residueType;
        potentials = loadPotentials();
        potentialCount = potentials.size();
    }

    private List<RotamerPotential> loadPotentials() {
        List<RotamerPotential> selectorPotentials = new ArrayList<RotamerPotential>();
        for (RotamerPotential p : RotamerPotentialLoader.getRotamerPotentials()) {
            if (p.getRotamer().getResidueType() == residueType) {
                selectorPotentials.add(p);
            }
        }
        return selectorPotentials;
    }

    public PartialProteinModification applyCurrentRotamer(Project project, List<Chain> chains, Residue residue,
            List<MoleculeAtom> fixedAtoms, String protonationName) {
        return RotamerModifications.applyRotamer(project, chains, residue, currentPotential(), fixedAtoms,
                protonationName);
    }

    private RotamerPotential currentPotential() {
        return potentials.get(index);
    }

    public ResidueType getResidueType() {
        return residueType;
    }

    /**
     * The first call only sets started, so the first rotamer shown is index 0; later calls step
     * forward one and wrap from the last back to 0.
     */
    public void next() {
        if (!started) {
            started = true;
        } else {
            advance(1);
        }
    }

    /**
     * Unlike next, the first call also steps back, so it lands on the last potential: with 5
     * potentials, index 0 becomes 4.
     */
    public void previous() {
        if (!started) {
            started = true;
        }
        advance(-1);
    }

    /**
     * Java's remainder keeps the dividend's sign, so -1 % 5 is -1 and the correction adds 5 to
     * give 4. With no potentials the remainder by zero throws ArithmeticException.
     */
    private void advance(int direction) {
        index = (index + direction) % potentialCount;
        if (index < 0) {
            index += potentialCount;
        }
    }

    /**
     * Empty until next or previous is called; then index 2 of 10 gives "3 of 10", left-justified
     * to 12 characters, so the label width stays steady.
     */
    public String getLabel() {
        String label = "";
        if (started) {
            label = String.format("%-12s", String.format("%d of %d", index + 1, potentialCount));
            label = String.format("Rotamer %s", label);
        }

        return label;
    }

    public boolean hasSideChainAngles() {
        return RotamerUtils.hasSideChainAngles(residueType);
    }
}
