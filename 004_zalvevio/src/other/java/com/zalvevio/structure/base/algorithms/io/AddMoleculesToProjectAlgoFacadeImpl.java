/*
 * Factory for the add-molecules algorithm: createAddMoleculeToProjectAlgo returns a new
 * AddMoleculesToProjectAlgo bound to the given application context.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.algorithms.io.AddMoleculesToProjectAlgoFacade;

public class AddMoleculesToProjectAlgoFacadeImpl extends AddMoleculesToProjectAlgoFacade {

    /**
     * Each call builds a fresh algorithm instance, with no shared state.
     */
    public Algo createAddMoleculeToProjectAlgo(ApplicationContext appContext) {
        return new AddMoleculesToProjectAlgo(appContext);
    }

    public String validateAddingInput(ClcObject[] objectsToAdd, ClcObject container) {
        if (objectsToAdd.length > 0) {
            return "Only one Molecule Project should be selected";
        }
        return null;
    }

    public static final int UNOBFUSCATED = 0;
}
