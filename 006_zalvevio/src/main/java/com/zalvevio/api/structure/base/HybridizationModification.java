/*
 * Undoable edit that sets the hybridization of one atom. The previous type is read from the atom
 * at construction. Redo applies the new type and undo restores the old one, and both emit a
 * HybridizationChangedEvent. Unlike the bond-order edit, neither step invalidates the molecule,
 * and needsToBeDeleted returns false.
 */
package com.zalvevio.api.structure.base;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.events.HybridizationChangedEvent;

public class HybridizationModification extends MoleculeModification {
    private static final long serialVersionUID = 1L;
    private Atom atom;
    private BasicAtomType.HybridizationType type;
    private BasicAtomType.HybridizationType oldType;

    public HybridizationModification(ClcObject clcObject, Molecule molecule, Atom atom, BasicAtomType.HybridizationType type) {
        super(clcObject, molecule);
        this.atom = atom;
        this.type = type;
        // Captured before any change, so this edit must be constructed before the atom is altered.
        this.oldType = atom.getHybridization();
    }

    @Override
    public void performUndo() {
        atom.setHybridization(oldType);
        molecule.emitProjectItemChanged(new HybridizationChangedEvent(molecule));
    }

    @Override
    public void performRedo() {
        atom.setHybridization(type);
        molecule.emitProjectItemChanged(new HybridizationChangedEvent(molecule));
    }

    @Override
    public boolean needsToBeDeleted(ProjectItem pi) {
        return false;
    }
}
