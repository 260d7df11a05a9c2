/*
 * Creates the binding-pocket algorithm and decides, one object at a time, whether an input may be
 * added.
 */
package com.zalvevio.structure.base.algorithms.bindingpocket;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.algorithms.bindingpocket.FindBindingPocketsAlgoFacade;
import com.zalvevio.api.structure.base.datatypes.Project;

public class FindBindingPocketsAlgoFacadeImpl extends FindBindingPocketsAlgoFacade {
    public static final int UNOBFUSCATED = 0;

    @Override
    public Algo createFindBindingPocketsAlgo(ApplicationContext applicationContext) {
        return new FindBindingPocketsAlgo(applicationContext);
    }

    @Override
    public String validateAddingInput(ClcObject[] previouslyAddedInputs, ClcObject objectToAdd) {
        // The object is cast to Project without an instanceof check. The result is a message when
        // the project has no protein, and null, meaning accepted, otherwise.
        final Project moleculeProject = (Project) objectToAdd;
        if (!moleculeProject.hasProtein()) {
            return "Molecule project contains no protein";
        }
        return null;
    }
}
