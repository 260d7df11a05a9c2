/*
 * Decides, one candidate at a time, whether an object may join the docking input, and creates a
 * DockingAlgo for the chosen mode, with no difference between direct and pipelined use.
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

    /**
     * Returns null to accept and a message to reject; objects that are neither projects nor
     * molecule tables are accepted here.
     */
    public String validateAddingInput(ClcObject[] selected, ClcObject candidate) {
        if (candidate instanceof Project) {
            return "Molecule Projects are not allowed as input";
        } else if (candidate instanceof MoleculeTable) {
            MoleculeTable mt = (MoleculeTable) candidate;
            if (mt.getMoleculeCount() == 0) {
                return "Molecule Table does not contain any ligands";
            }
            if (selected.length > 0) {
                // Compares the candidate only with the first selected object, which is cast to
                // MoleculeTable.
                DataHeader dh = ((MoleculeTable) selected[0]).getHeader();
                if (dh.count() != mt.getHeader().count() ||
                        !dh.isCompatible(mt.getHeader())) {
                    return TextUtils.pluralize("Molecule Table columns differ from selected table(s)", selected.length);
                }
            }
            // Unsaved tables are rejected even when all other checks pass.
            if (candidate.getSaveCount() == 0) {
                return "'" + candidate.getName() + "' is not saved. Only saved input is allowed";
            }
        }
        return null;
    }

    @Override
    public boolean validateCompleteInput(ClcObject[] input) {
        // Any non-empty selection counts as complete.
        return input.length > 0;
    }

    @Override
    public Algo createDockingAlgo(ApplicationContext context, DockingMode mode) {
        return new DockingAlgo(context, mode);
    }

    @Override
    public Algo createPipelinedDockingAlgo(ApplicationContext context, DockingMode mode) {
        return new DockingAlgo(context, mode);
    }


}
