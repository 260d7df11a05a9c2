/*
 * Creates AddMoleculesToProjectAlgo and screens input selection. A candidate is refused whenever
 * anything is already selected, so at most one object can be chosen.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.algorithms.io.AddMoleculesToProjectAlgoFacade;

public class AddMoleculesToProjectAlgoFacadeImpl extends AddMoleculesToProjectAlgoFacade {
    @Override
    public Algo createAddMoleculeToProjectAlgo(ApplicationContext context) {
        return new AddMoleculesToProjectAlgo(context);
    }

    @Override
    public String validateAddingInput(ClcObject[] selected, ClcObject candidate) {
        // The candidate's type is not checked here; checkParametersAndInput rejects non-Projects.
        if (selected.length > 0) {
            return "Only one Molecule Project should be selected";
        }
        return null;
    }
}
