/*
 * Gives molecules a consistency check that skips certain atoms: the atoms that ImportPreparation
 * reports should not be checked. That set is computed on first use and cached in a transient
 * volatile field. Each call returns a new list of the remaining atoms, in their original order.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.io.ImportPreparation;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MacroMolecule extends Molecule {

    private static final long serialVersionUID = 1L;

    private transient volatile Set<Atom> ignoreAtoms;

    @Override
    public List<Atom> getAtomsForConsistencyChecker(List<Issue> issues) {
        // Two threads can both find the cache empty and both compute it; volatile makes whichever
        // set is written last visible to both.
        if(ignoreAtoms == null) {
            ignoreAtoms = calculateIgnoreAtoms();
        }
        List<Atom> checkAtoms = new ArrayList<>();
        for (Atom a : atoms) {
            if (!ignoreAtoms.contains(a)) {
                checkAtoms.add(a);
            }
        }
        return checkAtoms;
    }

    /**
     * Delegates to the superclass only, so the cached ignore set is kept.
     */
    @Override
    public void invalidate(boolean buildIndices) {
        super.invalidate(buildIndices);
    }

    private Set<Atom> calculateIgnoreAtoms() {
        // The two Logger.time calls bracket the lookup, with the second labelled by this method's
        // name.
        Logger.time();

        Set<Atom> dontCheckAtoms = new HashSet<>(ImportPreparation.getAtomsWhichShouldNotBeChecked(this));

        Logger.time("MacroMolecule.calculateIgnoreAtoms()");
        return dontCheckAtoms;
    }
}
