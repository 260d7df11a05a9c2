/*
 * Creates the ligand-extraction algorithm and returns a warning when the target container is a
 * Molecule Project with no ligands.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.algorithms.io.ExtractLigandsAlgoFacade;
import com.zalvevio.api.structure.base.datatypes.Project;

public class ExtractLigandsAlgoFacadeImpl extends ExtractLigandsAlgoFacade {

    public Algo createExtractLigandsAlgo(ApplicationContext appContext) {
        return new ExtractLigandsAlgo(appContext);
    }

    /**
     * Only the container is inspected and objectsToAdd is not read; a non-Project container or a
     * project with ligands returns null, meaning no message.
     */
    public String validateAddingInput(ClcObject[] objectsToAdd, ClcObject container) {
        if (container instanceof Project) {
            if (((Project) container).getLigands().isEmpty()) {
                return "Molecule Projects containing no ligands are ignored!";
            }
        }
        return null;
    }

    public static final int UNOBFUSCATED = 0;

}
