/*
 * Undoable edit that changes the type of one bond. The constructor captures the bond's current
 * type. Redo applies the requested type and undo restores the captured one, and each then
 * invalidates the molecule and emits a BondOrderChangedEvent. needsToBeDeleted returns false.
 */
package com.zalvevio.api.structure.base;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.events.BondOrderChangedEvent;

public class BondOrderModification extends MoleculeModification {
    private static final long serialVersionUID = 1L;
    private Bond bond;
    private Bond.BondType bondType;
    private Bond.BondType oldBondType;

    public BondOrderModification(ClcObject clcObject, Molecule molecule, Bond bond, Bond.BondType bondType) {
        super(clcObject, molecule);
        this.bond = bond;
        this.bondType = bondType;
        // Read at construction, so the edit must be created before the bond is changed, or undo
        // would restore the new type.
        this.oldBondType = bond.getBondType();
    }

    @Override
    public void performUndo() {
        bond.setBondType(oldBondType);
        molecule.invalidate(false);
        molecule.emitProjectItemChanged(new BondOrderChangedEvent(molecule));
    }

    @Override
    public void performRedo() {
        bond.setBondType(bondType);
        molecule.invalidate(false);
        molecule.emitProjectItemChanged(new BondOrderChangedEvent(molecule));
    }

    @Override
    public boolean needsToBeDeleted(ProjectItem pi) {
        return false;
    }
}
