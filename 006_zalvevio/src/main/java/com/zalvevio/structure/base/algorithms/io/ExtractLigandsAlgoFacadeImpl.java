/*
 * Creates ExtractLigandsAlgo and screens candidates. A Project without ligands gets a warning
 * message, while any other candidate, including non-Projects, passes with null. The selected array
 * is never consulted, so any number of inputs can be chosen.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.algorithms.io.ExtractLigandsAlgoFacade;
import com.zalvevio.api.structure.base.datatypes.Project;

public class ExtractLigandsAlgoFacadeImpl extends ExtractLigandsAlgoFacade {

    @Override
    public Algo createExtractLigandsAlgo(ApplicationContext context) {
        return new ExtractLigandsAlgo(context);
    }

    @Override
    public String validateAddingInput(ClcObject[] selected, ClcObject candidate) {
        if (candidate instanceof Project) {
            Project p = (Project) candidate;
            if (p.getLigands().isEmpty()) {
                return "Molecule Projects containing no ligands are ignored!";
            }
        }
        return null;
    }
}
