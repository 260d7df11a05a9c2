/*
 * Undoable edit that replaces the explicit hydrogens bonded to one heavy atom with a given number
 * of new ones. The constructor records the current hydrogen neighbours together with their bonds.
 * New hydrogens are generated on the first redo and then reused, so later undo and redo calls move
 * the same atom and bond objects in and out of the molecule. Both directions end in
 * finishModification, which refreshes implicit hydrogens, resets hydrogen bond types around the
 * atom and emits events.
 */
package com.zalvevio.api.structure.base;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.events.HydrogenAddedEvent;
import com.zalvevio.api.structure.base.datatypes.events.HydrogenDeletedEvent;
import com.zalvevio.api.structure.base.preparation.HydrogenAdder;
import com.zalvevio.api.structure.base.utils.HydrogenBondUtils;

import java.util.ArrayList;
import java.util.List;

public class HydrogensModification extends MoleculeModification {
    private static final long serialVersionUID = 1L;
    private Atom existingAtom;
    private List<Molecule.AppendHydrogenAtom> oldHydrogens;
    /**
     * Stays null until the first performRedo, so performUndo, which reads this list, must only
     * follow a redo.
     */
    private List<Molecule.AppendHydrogenAtom> newHydrogens = null;
    private int newCount;
    /**
     * Filled only in the constructor: it holds the old hydrogens and, when anything changes, the
     * heavy atom, but never the hydrogens created later.
     */
    private List<Atom> dependentAtoms = new ArrayList<Atom>();

    public HydrogensModification(ClcObject clcObject, Molecule molecule, Atom existingAtom, int newCount) {
        super(clcObject, molecule);
        oldHydrogens = new ArrayList<Molecule.AppendHydrogenAtom>();
        assert existingAtom.isHeavy();
        this.existingAtom = existingAtom;
        this.newCount = newCount;
        setUpOldHydrogens();
        dependentAtoms.addAll(getAtomsFromAppendHydrogenAtoms(oldHydrogens));
        // With no existing hydrogens and a target of zero, nothing changes, so the heavy atom is
        // left out of the dependencies.
        if (oldHydrogens.size() != 0 || newCount != 0) {
            dependentAtoms.add(existingAtom);
        }
    }

    private void setUpOldHydrogens() {
        List<Bond> bonds = molecule.getBondsCached(existingAtom);
        // Both ends of each bond are checked, so a hydrogen is recorded with the other bond atom
        // as its anchor whichever side it sits on.
        for (Bond b : bonds) {
            if (b.getAtom1().isH()) {
                oldHydrogens.add(Molecule.AppendHydrogenAtom.createAppendAtomWithExistingBond(b.getAtom2(), b.getAtom1(), b));
            }
            if (b.getAtom2().isH()) {
                oldHydrogens.add(Molecule.AppendHydrogenAtom.createAppendAtomWithExistingBond(b.getAtom1(), b.getAtom2(), b));
            }
        }
    }

    private void setUpNewHydrogens(int newCount) {
        newHydrogens = new ArrayList<Molecule.AppendHydrogenAtom>();
        // Each generated hydrogen gets a new SINGLE bond to the heavy atom; the bond is created
        // here and only added to the molecule in redo.
        List<Atom> hydrogensToBeAdded = HydrogenAdder.createNewHydrogens(molecule, existingAtom, newCount);
        for (Atom a : hydrogensToBeAdded) {
            Bond b = new Bond(existingAtom, a, Bond.BondType.SINGLE);
            newHydrogens.add(Molecule.AppendHydrogenAtom.createAppendAtomWithExistingBond(existingAtom, a, b));
        }
    }

    private List<Atom> getAtomsFromAppendHydrogenAtoms(List<Molecule.AppendHydrogenAtom> appendList) {
        List<Atom> atomList = new ArrayList<Atom>();
        for (Molecule.AppendHydrogenAtom aph : appendList) {
            atomList.add(aph.getNewAtom());
        }
        return atomList;
    }

    private List<Bond> getBondsFromAppendHydrogenAtoms(List<Molecule.AppendHydrogenAtom> appendList) {
        List<Bond> bondList = new ArrayList<Bond>();
        for (Molecule.AppendHydrogenAtom aph : appendList) {
            bondList.add(aph.getBond());
        }
        return bondList;
    }

    @Override
    public void performUndo() {
        // Bonds are removed before their atoms, matching redo, and the old hydrogens are then
        // reinserted at their recorded indices.
        molecule.removeBonds(getBondsFromAppendHydrogenAtoms(newHydrogens));
        molecule.removeAtoms(getAtomsFromAppendHydrogenAtoms(newHydrogens));
        molecule.insertAppendHydrogenAtomsByIndex(oldHydrogens);
        molecule.invalidate(true);
        finishModification();
    }

    @Override
    public void performRedo() {
        molecule.removeBonds(getBondsFromAppendHydrogenAtoms(oldHydrogens));
        molecule.removeAtoms(getAtomsFromAppendHydrogenAtoms(oldHydrogens));
        // Invalidated before the new hydrogens are generated, so the adder works on the molecule
        // with the old hydrogens already removed.
        molecule.invalidate(true);
        if (newHydrogens == null) {
            setUpNewHydrogens(newCount);
        }
        molecule.addAppendHydrogenAtoms(newHydrogens);
        molecule.invalidate(true);
        finishModification();
    }

    private void finishModification() {
        molecule.updateImplicitHydrogens();
        HydrogenBondUtils.setHydrogenBondType(molecule, existingAtom);
        // Both lists are reported on undo and redo alike; for example, undo with 2 old and 3 new
        // hydrogens emits 3 added and 2 deleted events, the same counts as redo.
        for (Atom a : getAtomsFromAppendHydrogenAtoms(newHydrogens)) {
            molecule.emitProjectItemChanged(new HydrogenAddedEvent(molecule, existingAtom, a));
        }
        for (Atom a : getAtomsFromAppendHydrogenAtoms(oldHydrogens)) {
            molecule.emitProjectItemChanged(new HydrogenDeletedEvent(molecule, existingAtom, a));
        }
    }

    @Override
    public boolean needsToBeDeleted(ProjectItem pi) {
        // The project item decides, using the old hydrogens and possibly the heavy atom collected
        // in the constructor.
        return pi.dependsOn(dependentAtoms);
    }
}
