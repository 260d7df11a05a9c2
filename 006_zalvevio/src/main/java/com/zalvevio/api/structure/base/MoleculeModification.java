/*
 * Abstract base for undoable molecule edits that stores the target molecule for subclasses and
 * requires performUndo and performRedo. needsToBeDeleted returns true by default, so subclasses
 * that must survive project item checks override it.
 */
package com.zalvevio.api.structure.base;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;

public abstract class MoleculeModification extends ClcUndoableEdit {

    private static final long serialVersionUID = 1L;
    protected Molecule molecule;

    public MoleculeModification(ClcObject clcObject, Molecule molecule) {
        super(clcObject);
        this.molecule = molecule;
    }

    public abstract void performUndo();
    public abstract void performRedo();

    public Molecule getMolecule() {
        return molecule;
    }

    public boolean needsToBeDeleted(ProjectItem pi) {
        return true;
    }
}
