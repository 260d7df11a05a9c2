/*
 * Undoable edit that swaps the whole content of a molecule. The constructor snapshots the current
 * molecule into a fresh instance through shallowCopyFrom. Redo copies the new content in and undo
 * copies the snapshot back, each invalidating with true and emitting ATOMS_OR_BONDS_CHANGED.
 * Proteins and nucleic acids are rejected with IllegalArgumentException.
 */
package com.zalvevio.api.structure.base;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.events.MoleculeChangedEvent;

public class CompleteMoleculeModification extends MoleculeModification {
    private static final long serialVersionUID = 1L;
    private Molecule oldMolecule;
    private Molecule newMoleculeContent;

    public CompleteMoleculeModification(ClcObject clcObject, Molecule molecule, Molecule newMoleculeContent) {
        super(clcObject, molecule);
        if (molecule instanceof Protein || molecule instanceof NucleicAcid) {
            throw new IllegalArgumentException("Not implemented for Proteins and NA's");
        }
        // The snapshot has to be taken here, before any redo overwrites the molecule;
        // newMoleculeContent is kept by reference and read only when redo runs.
        this.oldMolecule = molecule.createInstance();
        oldMolecule.shallowCopyFrom(molecule);
        this.newMoleculeContent = newMoleculeContent;
    }

    @Override
    public void performUndo() {
        molecule.shallowCopyFrom(oldMolecule);
        molecule.invalidate(true);
        molecule.emitMoleculeChanged(MoleculeChangedEvent.ChangeType.ATOMS_OR_BONDS_CHANGED);
    }

    @Override
    public void performRedo() {
        molecule.shallowCopyFrom(newMoleculeContent);
        molecule.invalidate(true);
        molecule.emitMoleculeChanged(MoleculeChangedEvent.ChangeType.ATOMS_OR_BONDS_CHANGED);
    }
}
