/*
 * Validates docking inputs as they are added and creates one of two docking algorithms. Molecule
 * Projects are rejected. A Molecule Table is accepted only if it holds molecules, has columns that
 * match the first table already added, and has been saved. Objects of any other type pass. A
 * complete input needs at least one object. The plain factory and the pipelined factory return
 * different classes, each given the same docking mode.
 */
package com.zalvevio.structure.base.algorithms.docking;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.algorithms.docking.DockingAlgoFacade;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.utils.TextUtils;

public class DockingAlgoFacadeImpl extends DockingAlgoFacade {
    public static final int UNOBFUSCATED = 0;

    @Override
    public String validateAddingInput(ClcObject[] previouslyAddedInputs, ClcObject objectToAdd) {
        if (objectToAdd instanceof Project) {
            return "Molecule Projects are not allowed as input";
        } else if (objectToAdd instanceof MoleculeTable) {
            final MoleculeTable moleculeTableObjectToAdd = (MoleculeTable) objectToAdd;
            if (moleculeTableObjectToAdd.getMoleculeCount() == 0) {
                return "Molecule Table does not contain any ligands";
            } else if (previouslyAddedInputs.length > 0) {
                // Only the first previously added input is compared, and it is cast to
                // MoleculeTable.
                final MoleculeTable itemZero = (MoleculeTable) previouslyAddedInputs[0];
                final DataHeader headerItemZero = itemZero.getHeader();
                final DataHeader headerObjectToAdd = moleculeTableObjectToAdd.getHeader();
                // Headers must match both in column count and by isCompatible. A table with the
                // same number of columns can still be rejected.
                if (headerItemZero.count() != headerObjectToAdd.count() || !headerItemZero.isCompatible(headerObjectToAdd)) {
                    // The previous input count controls the plural form, for example 1 gives a
                    // table and 3 gives tables.
                    return TextUtils.pluralize("Molecule Table columns differ from selected table(s)", previouslyAddedInputs.length);
                }
            }
            // A save count of 0 rejects the table. This check is reached only when the table is
            // non-empty and its header matches.
            if (objectToAdd.getSaveCount() == 0)
                return "'" + objectToAdd.getName() + "' is not saved. Only saved input is allowed";
        }
        // Null means the object is accepted.
        return null;
    }

    @Override
    public boolean validateCompleteInput(ClcObject[] allinputs) {
        return allinputs.length > 0;
    }

    @Override
    public Algo createDockingAlgo(ApplicationContext applicationContext, DockingAlgoFacade.DockingMode dockingMode) {
        return new DockingAlgorithm(applicationContext, dockingMode);
    }

    @Override
    public Algo createPipelinedDockingAlgo(ApplicationContext applicationContext, DockingAlgoFacade.DockingMode dockingMode) {
        // The pipelined factory returns DockingAlgo, while createDockingAlgo returns
        // DockingAlgorithm.
        return new DockingAlgo(applicationContext, dockingMode);
    }
}
